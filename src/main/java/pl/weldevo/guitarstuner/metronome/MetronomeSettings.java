/*
 * Player options persisted with Java serialization to a private app file. load reads the whole
 * object back, or returns a fresh instance with the field defaults when reading fails for any
 * reason. save first copies the current values from the Metronome singleton into the fields and
 * then writes the object. skinNew is the one field save does not refresh, so it keeps whatever
 * setSkinNew last stored.
 */
package pl.weldevo.guitarstuner.metronome;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serialized whole to "settings.dat". There is no serialVersionUID, so changing the fields can
 * make an old file unreadable, and load() then returns defaults. For the same reason the fields
 * keep names that do not tell what they hold; save() shows which player value each one stores.
 */
public class MetronomeSettings implements Serializable {
	int flashPower = 60;
	int instrumentPack = 50;
	boolean skinNew = true;
	int volume = 0;
	int subDivision = 0;
	int metrumLow = 0;
	int metrumUp = 3;
	int accent = 0;
	int flash = 0;
	private int bar = 16;
	private int[] accentPattern = {2};

	/**
	 * A missing file (FileNotFoundException) and an incompatible class (InvalidClassException) are
	 * both IOExceptions, so either case ends in defaults rather than an exception.
	 */
	static MetronomeSettings load(Context context){
		MetronomeSettings result = null;
		
		try (FileInputStream fis = context.openFileInput("settings.dat")) {
			ObjectInputStream ois = new ObjectInputStream(fis);
			result = (MetronomeSettings) ois.readObject();
		    ois.close();
		} catch (IOException e) {
		    e.printStackTrace();
		} catch (ClassNotFoundException e) {
		    e.printStackTrace();
		}
		
		// result is still null here whenever either catch ran.
		if (result == null)
			result = new MetronomeSettings();
		
		return result;
	}

	public int getAccent() {
		return accent;
	}

	/**
	 * Returns the stored array itself, so a caller's changes to it change these settings.
	 */
	public int[] getAccentPattern() {
		return accentPattern;
	}
	
	public int getMetrumLow() {
		return metrumLow;
	}

	public int getSubDivision() {
		return subDivision;
	}
	
	public int getMetrumUp() {
		return metrumUp;
	}
	
	public int getBar() {
		return bar;
	}
	
	public int getFlash() {
		return flash;
	}

	public int getFlashPower() {
		return flashPower;
	}

	public int getVolume() {
		return volume;
	}

	public int getInstrumentPack() {
		return instrumentPack;
	}

	public boolean isSkinNew(){
		return skinNew;
	}
	
	/**
	 * The fields are refreshed before writing, so the file always holds the player state at the
	 * time of the call.
	 */
	void save(Context context){
		setFlashPower(Metronome.getInstance().getTempo());
		setInstrumentPack(Metronome.getInstance().getVolume());
		setVolume(Metronome.getInstance().getVibrate());
		setSubDivision(Metronome.getInstance().getFlashPower());
		setMetrumLow(Metronome.getInstance().getFlash());
		setMetrumUp(Metronome.getInstance().getSoundType());
		setAccent(Metronome.getInstance().getAccentFirst());
		setFlash(Metronome.getInstance().getSubdivision());
		setBar(Metronome.getInstance().getNoteValue());
		setAccentPattern(Metronome.getInstance().getPattern());

		try {
		    // MODE_PRIVATE replaces any existing file rather than appending to it.
		    FileOutputStream fos = context.openFileOutput("settings.dat", Context.MODE_PRIVATE);
		    ObjectOutputStream oos = new ObjectOutputStream(fos);
		    oos.writeObject(this);
		    oos.close();
		    
		} catch (IOException e) {
		    // A write failure is only logged; the fields already hold the new values in memory.
		    e.printStackTrace();
		}
	}

	public void setAccent(int accent) {
		this.accent = accent;
	}

	/**
	 * Keeps the caller's array by reference; no copy is made.
	 */
	public void setAccentPattern(int[] accentPattern) {
		this.accentPattern = accentPattern;
	}
	
	public void setMetrumLow(int metrumLow) {
		this.metrumLow = metrumLow;
	}
	
	public void setSubDivision(int subDivision) {
		this.subDivision = subDivision;
	}

	public void setMetrumUp(int metrumUp) {
		this.metrumUp = metrumUp;
	}
	
	public void setBar(int bar) {
		this.bar = bar;
	}
	
	public void setSkinNew(boolean skinNew){
		this.skinNew = skinNew;
	}
	
	public void setFlash(int flash) {
		this.flash = flash;
	}
		
	public void setFlashPower(int flashPower) {
		this.flashPower = flashPower;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public void setInstrumentPack(int instrumentPack) {
		this.instrumentPack = instrumentPack;
	}
}
