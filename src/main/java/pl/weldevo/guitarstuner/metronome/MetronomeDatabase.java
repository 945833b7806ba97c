/*
 * SQLite helper for the metronome data, at schema version 12, with four tables: songs, playlists,
 * a playlist-to-song link table and key/value settings. onCreate builds the tables and then seeds
 * five settings rows and six empty playlists with Ids 1 to 6. onUpgrade ignores the old and new
 * version numbers, drops every table and runs onCreate again. Any version change therefore erases
 * stored songs and settings and restores the seeded rows.
 */
package pl.weldevo.guitarstuner.metronome;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MetronomeDatabase extends SQLiteOpenHelper {

	public MetronomeDatabase(Context context) {
		// Raising this version makes the next open run onUpgrade, which wipes all tables.
		super(context, "data.db", null, 12);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table Songs( "+
					"Id integer primary key autoincrement, "+
					"Name text not null, "+
					"Tempo integer not null, "+
					"MetrumUp integer not null, "+
					"MetrumLo integer not null, "+
					"Bar text not null, "+
					"SubDivision integer not null, "+
					"Volume integer not null "+
					");"); 
		
		db.execSQL("create table Playlists( "+
					"Id integer primary key autoincrement "+
					");"); 
		
		// No key or uniqueness is declared here, so the same song can be linked to a list more
		// than once; PlayOrder is the only ordering field.
		db.execSQL("create table PlaylistSong( "+
					"IdList integer not null, "+
					"IdSong integer not null, "+
					"PlayOrder integer not null "+
					");");
		
		// Key is not unique, so every run of onCreate adds one row per key, and onUpgrade clears
		// the table first.
		db.execSQL("create table Settings( "+
					"Key text not null, "+
					"Value text not null "+
					");");
		
		ContentValues insert;
		
		// Each row gets a fresh ContentValues so no column from the previous row is carried over.
		insert = new ContentValues();
		insert.put("Key", "instrument");
		insert.put("Value", "0");
		db.insert("Settings", null, insert);
		
		insert = new ContentValues();
		insert.put("Key", "vibro");
		insert.put("Value", "1");
		db.insert("Settings", null, insert);
		
		insert = new ContentValues();
		insert.put("Key", "flashLevel");
		insert.put("Value", "10");
		db.insert("Settings", null, insert);
		
		insert = new ContentValues();
		insert.put("Key", "flash");
		insert.put("Value", "0");
		db.insert("Settings", null, insert);
		
		insert = new ContentValues();
		insert.put("Key", "accent");
		insert.put("Value", "1");
		db.insert("Settings", null, insert);
		
		ContentValues playlistInsert;
		
		// The Ids are given explicitly so the six playlists always exist with Ids 1 to 6, and
		// autoincrement continues from 7 for any later row.
		playlistInsert = new ContentValues();
		playlistInsert.put("Id", 1);
		db.insert("Playlists", null, playlistInsert);
		
		playlistInsert = new ContentValues();
		playlistInsert.put("Id", 2);
		db.insert("Playlists", null, playlistInsert);
		
		playlistInsert = new ContentValues();
		playlistInsert.put("Id", 3);
		db.insert("Playlists", null, playlistInsert);
		
		playlistInsert = new ContentValues();
		playlistInsert.put("Id", 4);
		db.insert("Playlists", null, playlistInsert);
		
		playlistInsert = new ContentValues();
		playlistInsert.put("Id", 5);
		db.insert("Playlists", null, playlistInsert);
		
		playlistInsert = new ContentValues();
		playlistInsert.put("Id", 6);
		db.insert("Playlists", null, playlistInsert);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// All four tables are dropped whatever oldVersion is, so no data survives an upgrade.
		db.execSQL("DROP TABLE IF EXISTS PlaylistSong");
		db.execSQL("DROP TABLE IF EXISTS Playlists");
		db.execSQL("DROP TABLE IF EXISTS Songs");
		db.execSQL("DROP TABLE IF EXISTS Settings");

		onCreate(db);
	}

}
