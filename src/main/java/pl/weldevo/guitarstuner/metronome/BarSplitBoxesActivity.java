/*
 * Lets the user split a bar's beats into groups of at most four, shown as boxes with up and down
 * arrows, and stores the split as the metronome pattern. onResume reads the current pattern and
 * beats per measure from the Metronome singleton, fills in a default split when the pattern has at
 * most one group, and draws the boxes. Each arrow tap changes one box; rebalanceSplit then
 * reshapes the array so its sum returns to the beat count, and rebuildBoxes redraws everything
 * from boxCounts. Approving writes the array back only while targetTotal still equals the
 * metronome's beats per measure.
 */
package pl.weldevo.guitarstuner.metronome;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weldevo.metronome_pitchfork.R;

public class BarSplitBoxesActivity extends AppCompatActivity {

	/**
	 * The beat count the groups must add up to, taken from the metronome's beats per measure in
	 * onResume.
	 */
	int targetTotal;
	/**
	 * Group sizes in display order. The default split and rebalancing replace this with new
	 * arrays, and null makes rebuildBoxes draw nothing.
	 */
	int[] boxCounts;


	/**
	 * Creates a default split for the beat. Can be overridden with a custom
	 * split.
	 * 
	 */
	private void buildDefaultSplit() {
		// A pattern already split into several groups is kept, and only a single group is
		// replaced. Totals above 21 match no case and keep the array as loaded.
		if (boxCounts.length > 1)
			return;

		// Each entry sums to its case value and uses groups no larger than four, largest first.
		// For example, 7 gives 4+3 and 16 gives 4+4+3+3+2.
		switch (targetTotal) {
		case 1:
			boxCounts = new int[] { 1 };
			break;
		case 2:
			boxCounts = new int[] { 2 };
			break;
		case 3:
			boxCounts = new int[] { 3 };
			break;
		case 4:
			boxCounts = new int[] { 2, 2 };
			break;
		case 5:
			boxCounts = new int[] { 3, 2 };
			break;
		case 6:
			boxCounts = new int[] { 3, 3 };
			break;
		case 7:
			boxCounts = new int[] { 4, 3 };
			break;
		case 8:
			boxCounts = new int[] { 3, 3, 2 };
			break;
		case 9:
			boxCounts = new int[] { 3, 3, 3 };
			break;
		case 10:
			boxCounts = new int[] { 4, 3, 3 };
			break;
		case 11:
			boxCounts = new int[] { 4, 4, 3};
			break;
		case 12:
			boxCounts = new int[] { 3, 3, 3, 3 };
			break;
		case 13:
			boxCounts = new int[] { 4, 3, 3, 3 };
			break;
		case 14:
			boxCounts = new int[] { 4, 4, 3, 3 };
			break;
		case 15:
			boxCounts = new int[] { 4, 4, 4, 3 };
			break;
		case 16:
			boxCounts = new int[] { 4, 4, 3, 3, 2 };
			break;
		case 17:
			boxCounts = new int[] { 4, 4, 3, 3, 3 };
			break;
		case 18:
			boxCounts = new int[] { 4, 4, 4, 3, 3 };
			break;
		case 19:
			boxCounts = new int[] { 4, 4, 4, 4, 3 };
			break;
		case 20:
			boxCounts = new int[] { 4, 4, 4, 3, 3, 2 };
			break;
		case 21:
			boxCounts = new int[] { 4, 4, 4, 3, 3, 3 };
			break;
		}
	}

	/**
	 * Cancel button click. Closes the window.
	 */
	private void onCancelClick(View v) {
		finishWithResult(false);
	}

	/**
	 * Approve button click. Applies the split if it matches the beat count.
	 */
	private void onApproveClick(View v) {
		finishWithResult(true);
	}

	/**
	 * Increment click.
	 */
	private void onBoxIncrement(View v) {
		BoxTag tag = (BoxTag) v.getTag();
		boxCounts[tag.index]++;
		// Tells rebalancing whether the changed box is the last one. Normally the last box absorbs
		// the difference, so when the last box itself changed, boxes are added or removed instead.
		rebalanceSplit(tag.index + 1 == boxCounts.length);
		rebuildBoxes();
	}

	/**
	 * Decrement click.
	 */
	private void onBoxDecrement(View v) {
		BoxTag tag = (BoxTag) v.getTag();
		boxCounts[tag.index]--;
		rebalanceSplit(tag.index + 1 == boxCounts.length);
		rebuildBoxes();
	}

	/**
	 * Ends the dialog by either returning a result or cancelling out.
	 * 
	 * @param isSuccess
	 */
	private void finishWithResult(boolean isSuccess) {
		if (isSuccess) {
			// On approve, the screen closes only after the pattern is stored. When targetTotal no
			// longer equals the metronome's beats per measure, a toast explains why and the screen
			// stays open, with a separate message for totals above 21, where the default table
			// ends.
			if (targetTotal != Metronome.getInstance().getBeatsPerMeasure()) {
				if (targetTotal > 21)
					Toast.makeText(
							this,
							R.string.toast_barsplit_bigger,
							Toast.LENGTH_LONG).show();
				else
					Toast.makeText(this, R.string.toast_barsplit_miss,
							Toast.LENGTH_LONG).show();

			} else {
				// Split matches the beat count
				Metronome.getInstance().setPattern(boxCounts);
				Toast.makeText(this, R.string.toast_barsplit_ok, Toast.LENGTH_LONG)
						.show();
				finish();
			}
		} else
			finish();

	}


	/**
	 * Rebuild the boxes and display
	 */
	private void rebuildBoxes() {
		// Sizes are fractions of the screen. On a 1080-pixel-wide screen, arrows are 108 by 77
		// pixels and each box is 135 pixels wide.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		
		LinearLayout container = findViewById(R.id.barsplit_choose_container);
		LinearLayout.LayoutParams paramsForArrows = new LinearLayout.LayoutParams(width/10,width/14);
		LinearLayout.LayoutParams paramsForPlus = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsForPlus.gravity = Gravity.CENTER_VERTICAL;


		// Every call removes and recreates all views, so the layout always follows the current
		// boxCounts.
		container.removeAllViews();
		if (boxCounts == null)
			return;
		for (int i = 0; i < boxCounts.length; i++) {
			LinearLayout box = new LinearLayout(this);
			box.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams paramsForBox = new LinearLayout.LayoutParams(width/8,height/3);
			box.setLayoutParams(paramsForBox);
			box.setGravity(Gravity.CENTER);
			
			Button up = new Button(this);
			up.setLayoutParams(paramsForArrows);
			up.setText("");
			up.setGravity(Gravity.TOP |Gravity.CENTER_HORIZONTAL);
			up.setBackgroundResource(R.drawable.split_uparrow_background);
			up.setTextColor(Color.BLACK);
			up.setTextSize(15);
			// The up arrow shows only when the box holds fewer than four and there is more than
			// one box, which keeps groups at four or less.
			if((boxCounts[i]<4)&&(boxCounts.length!=1))
				up.setVisibility(View.VISIBLE);
			else
				up.setVisibility(View.INVISIBLE);

	
			Button down = new Button(this);
			down.setLayoutParams(paramsForArrows);
			down.setText("");
			down.setGravity(Gravity.TOP |Gravity.CENTER_HORIZONTAL);
			down.setBackgroundResource(R.drawable.split_downarrow_background);
			down.setTextColor(Color.BLACK);
			down.setTextSize(15);
			// The down arrow hides at one, so a direct tap never takes a box below one; zero-sized
			// boxes arise only inside rebalancing.
			if(boxCounts[i]<=1)
				down.setVisibility(View.INVISIBLE);
			else
				down.setVisibility(View.VISIBLE);
			
			
			LinearLayout.LayoutParams paramsForNumberText = new LinearLayout.LayoutParams(width/10,width/10*4/3);
			paramsForNumberText.topMargin = 5;
			paramsForNumberText.bottomMargin = 5;
			TextView boxCount = new TextView(this);
			boxCount.setLayoutParams(paramsForNumberText);
			boxCount.setBackgroundResource(R.drawable.gold_bcg);
			boxCount.setPadding(5, 5, 5, 5);
			boxCount.setText(String.format("%d", boxCounts[i]));
			boxCount.setGravity(Gravity.CENTER);
			boxCount.setTextColor(Color.BLACK);
			boxCount.setTextSize(20);

			// Both arrows share one tag holding the box index, which the click handlers read to
			// know which entry to change.
			BoxTag tag = new BoxTag();
			tag.index = i;
			up.setTag(tag);
			down.setTag(tag);

			up.setOnClickListener((v) -> onBoxIncrement(v) );

			down.setOnClickListener((v) -> onBoxDecrement(v) );

			container.addView(box);
			box.addView(up);
			box.addView(boxCount);
			box.addView(down);

			
			// A "+" label goes between boxes but not after the last one.
			if (i + 1 < boxCounts.length) {
				TextView item = new TextView(this);
				item.setLayoutParams(paramsForPlus);
				item.setText("+");
				container.addView(item);
			}
		}
	}

	/**
	 * Adjusts the boxCounts so that they add up to targetTotal.
	 * 
	 * @param lastBoxChanged whether the changed box is the last one
	 */
	private void rebalanceSplit(boolean lastBoxChanged) {
		try {
			// Changing the last box adds or removes boxes. For example, with target 7 and {4,3},
			// decrementing the last box gives {4,2} with sum 6, so a box of one is appended,
			// giving {4,2,1}.
			if (lastBoxChanged) {
				// Grow or shrink box list
				int currentTotal = 0;
				for (int i = 0; i < boxCounts.length; i++)
					currentTotal += boxCounts[i];
				// Over the target, one is taken from an earlier box, starting with the box before
				// the last, and boxes left at zero are then dropped.
				if (currentTotal > targetTotal) {

					// Decrement previous item to someplace else
					for (int i = boxCounts.length - 2; i >= 0; i++) {
						if (boxCounts[i] > 0) {
							boxCounts[i]--;
							break;
						}
					}

					// Drop boxes that became empty
					int removeCount = 0;
					for (int i = 0; i < boxCounts.length; i++) {
						if (boxCounts[i] <= 0)
							removeCount++;
					}

					int[] newBoxes = new int[boxCounts.length - removeCount];
					int p = 0;
					for (int i = 0; i < boxCounts.length; i++) {
						if (boxCounts[i] != 0) {
							newBoxes[p] = boxCounts[i];
							p++;
						}
					}

					boxCounts = newBoxes;
				} else if (currentTotal < targetTotal) {
					// Add a box of one to the end
					int[] newBoxes = new int[boxCounts.length + 1];
					for (int i = 0; i < boxCounts.length; i++)
						newBoxes[i] = boxCounts[i];
					newBoxes[newBoxes.length - 1] = 1;
					boxCounts = newBoxes;
				} else {
					Log.d("?", "How I get fired?");
					// If the sum already equals the target, the array becomes null and
					// rebuildBoxes draws an empty container.
					boxCounts = null;
				}

			} else {
				// Simple adjustment
				int currentTotal = 0;
				for (int i = 0; i < boxCounts.length; i++)
					currentTotal += boxCounts[i];
				// When an inner box changed, the last box takes up the difference. For example,
				// with target 6 and {3,3}, decrementing the first box gives {2,3} with sum 5, so
				// the last box becomes 4.
				if (currentTotal > targetTotal)
					boxCounts[boxCounts.length - 1]--;
				else if (currentTotal < targetTotal)
					boxCounts[boxCounts.length - 1]++;
				else {
					Log.d("?", "How I get fired?");
				}
				// Clear zero size items
				int zeroCount = 0;
				int excessCount = 0;
				// Zero boxes are dropped, and a box above four is cut to four with its surplus
				// placed in an extra slot at the end. For example, {1,5} gives a new array of
				// length 3, filled as {1,4,1}.
				for (int i = 0; i < boxCounts.length; i++) {
					if (boxCounts[i] == 0)
						zeroCount++;
					if (boxCounts[i] > 4)
						excessCount++;
				}
				int[] newBoxes = new int[boxCounts.length - zeroCount
						+ excessCount];
				int p = 0;
				for (int i = 0; i < boxCounts.length; i++) {
					if (boxCounts[i] != 0) {
						if (boxCounts[i] > 4) {
							newBoxes[p] = 4;
							newBoxes[newBoxes.length - 1] = boxCounts[i] - 4;
						} else
							newBoxes[p] = boxCounts[i];
						p++;
					}
				}

				boxCounts = newBoxes;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Holds the index of the box that an arrow belongs to.
	 */
	private static class BoxTag {
		int index;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barsplit_choose);

		// A click on the enclosing layout acts as cancel.
		findViewById(R.id.barsplit_choose_enclosingLayout).setOnClickListener((v) -> onCancelClick(v) );

		findViewById(R.id.split_approve).setOnClickListener((v) -> onApproveClick(v) );
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key cancels through finishWithResult(false), and the event is still passed on
		// to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult(false);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The split is reloaded from the metronome each time the screen resumes, and a null
		// pattern closes the screen at once.
		boxCounts = Metronome.getInstance().getPattern();
		targetTotal = Metronome.getInstance().getBeatsPerMeasure();
		if (boxCounts != null) {
			buildDefaultSplit();
			rebuildBoxes();
		} else {
			finish();
		}
	}


}
