/*
 * A four-digit keypad view that steps through passcode states: creating a code and confirming it,
 * entering the stored code, or changing it by checking the old code and then typing a new one
 * twice. Callers set passCodeViewMode and then call show(), which sets the prompt and clears the
 * digits. Each key press in onClick fills the next field, and the fourth digit triggers
 * complete(), which compares or saves the code and moves passCodeViewMode to its next state. The
 * code is kept as a digit string under PASSCODE_KEY in the "defaultserver" preferences. A
 * successful create or enter is reported through PassCodeViewListener.showWorkList.
 */
package com.telrevia.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrevia.R;

public class PassCodeView extends LinearLayout implements View.OnClickListener {
	/**
	 * Values held in passCodeViewMode; complete() moves creation from 0 to 1 and a change from 3
	 * to 4 to 6, while 2 keeps its value after a correct entry.
	 */
	public static int PASSCodeState_NewPassCode = 0;
	public static int PASSCodeState_ConfirmPassCode = 1;
	public static int PASSCodeState_EnterPassCode = 2;
	public static int PASSCodeState_SetPassCode = 3;
	public static int PASSCodeState_SetPassCode_NewPassCode = 4;
	public static int PASSCodeState_SetPassCode_Confirm = 5;
	public static int PASSCodeState_SetPassCode_ReConfirm = 6;

	/**
	 * Preferences key under which the confirmed four-digit string is written and read.
	 */
	public static String PASSCODE_KEY = "passcode";
	
	public boolean isPhone;

	private Button cancelBtn;

	private SharedPreferences prefs;
	private SharedPreferences.Editor edit;

	private LayoutInflater mInflater;
	/**
	 * Digit count that triggers complete(); fields, preCodes and currCode are sized 4 on their
	 * own, so this must not exceed 4.
	 */
	private int PASSCODELONGTH = 4;
	/**
	 * Slots 0 to 9 are the digit keys, and each slot's index is the digit it enters; slot 10 is
	 * the delete key.
	 */
	private ImageButton[] btns = new ImageButton[11];
	/**
	 * Digits typed so far, from 0 to 4, which is also the index of the next field to fill.
	 */
	private int currCount = 0;
	private EditText[] fields = new EditText[4];
	/**
	 * preCodes holds the first entry of a code for comparison with its confirmation; currCode
	 * holds digits as they are typed.
	 */
	private int[] preCodes = new int[4];
	private int[] currCode = new int[4];
	private TextView title_lbl;
	private TextView title;
	public int passCodeViewMode = 0; // 0 new passcode, 1 comfirm passcode, 2
										// enter passcode, 3 set passcode, 4 new
										// passcode, 5 confirm new passcode,
										// 6 reconfirm new passcode

	public PassCodeViewListener listener;

	public PassCodeView(Context context) {
		super(context);
		init(context);
	}

	public PassCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setEnabled(true);
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) getContext().getSystemService(infService);
		// Inflated with attachToRoot false and then added by hand, so the layout becomes this
		// view's single child.
		View v = li.inflate(R.layout.passcode, this, false);
		addView(v);

		// Mode 0 opens the file privately; the editor is reused by every save in complete().
		this.prefs = context.getSharedPreferences("defaultserver", 0);
		this.edit = prefs.edit();

		fields[0] = (EditText) v.findViewById(R.id.editText1);
		fields[1] = (EditText) v.findViewById(R.id.editText2);
		fields[2] = (EditText) v.findViewById(R.id.editText3);
		fields[3] = (EditText) v.findViewById(R.id.editText4);

		btns[0] = (ImageButton) v.findViewById(R.id.btn_0);
		btns[1] = (ImageButton) v.findViewById(R.id.btn_1);
		btns[2] = (ImageButton) v.findViewById(R.id.btn_2);
		btns[3] = (ImageButton) v.findViewById(R.id.btn_3);
		btns[4] = (ImageButton) v.findViewById(R.id.btn_4);
		btns[5] = (ImageButton) v.findViewById(R.id.btn_5);
		btns[6] = (ImageButton) v.findViewById(R.id.btn_6);
		btns[7] = (ImageButton) v.findViewById(R.id.btn_7);
		btns[8] = (ImageButton) v.findViewById(R.id.btn_8);
		btns[9] = (ImageButton) v.findViewById(R.id.btn_9);
		btns[10] = (ImageButton) v.findViewById(R.id.btn_back);
		title_lbl = (TextView) v.findViewById(R.id.title_txt);
		title = (TextView) v.findViewById(R.id.title);

		// Registers all eleven keys, digits 0 to 9 and delete, with this view's onClick.
		for (int i = 0; i <= 10; i++) {
			btns[i].setOnClickListener(this);
		}

		// Cancelling only hides the view; it does not reset the digits or the mode, and it does
		// not call the listener.
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setVisibility(View.INVISIBLE);
			}
		});

	}

	@Override
	public void onClick(View v) {
		// Each press restores the prompt for modes 0 to 2, replacing a wrong-passcode message left
		// by the previous attempt; modes 3 to 6 keep their current label.
		if (passCodeViewMode == PASSCodeState_NewPassCode) {
			title_lbl.setText(R.string.NEWPASSCODE);
		} else if (passCodeViewMode == PASSCodeState_ConfirmPassCode) {
			title_lbl.setText(R.string.CONFIRMPASSCODE);
		} else if (passCodeViewMode == PASSCodeState_EnterPassCode) {
			title_lbl.setText(R.string.ENTERPASSCODE);
		}
		title_lbl.setTextColor(Color.parseColor("#b5b7d5"));

		// The matching button's index is the digit. For example, pressing btns[7] with currCount 2
		// writes "7" into the third field and makes currCount 3. complete() resets currCount to 0
		// unless a change succeeds, which hides the view instead.
		for (int i = 0; i < 10; i++) {
			if (v == btns[i]) {
				fields[currCount].setText("" + i);
				currCode[currCount] = i;
				currCount++;
				if (currCount >= PASSCODELONGTH) {
					complete();
				}
			}
		}

		// Delete steps back one field and clears it, and does nothing at zero; the old digit stays
		// in currCode until the next press overwrites it.
		if (v == btns[10]) {
			if (currCount > 0) {
				fields[--currCount].setText("");
			}
		}
	}

	/**
	 * Call after setting passCodeViewMode: picks the prompt and heading, restores the normal
	 * prompt colour, clears the fields and currCount, and makes the view visible.
	 */
	public void show() {
		title_lbl.setTextColor(Color.parseColor("#b5b7d5"));
		if (passCodeViewMode == PASSCodeState_NewPassCode) {
			title_lbl.setText(R.string.NEWPASSCODE);
			title.setText(R.string.Passcode);
		} else if (passCodeViewMode == PASSCodeState_ConfirmPassCode) {
			title_lbl.setText(R.string.CONFIRMPASSCODE);
			title.setText(R.string.Passcode);
		} else if (passCodeViewMode == PASSCodeState_EnterPassCode) {
			title_lbl.setText(R.string.ENTERPASSCODE);
			title.setText(R.string.Passcode);
		} else if (passCodeViewMode == PASSCodeState_SetPassCode) {
			title_lbl.setText(R.string.OLDPASSCODE);
			title.setText(R.string.ChangePasscode);
		} else if (passCodeViewMode == PASSCodeState_SetPassCode_Confirm) {
			title_lbl.setText(R.string.NEWPASSCODE);
			title.setText(R.string.ChangePasscode);
		} else if (passCodeViewMode == PASSCodeState_SetPassCode_ReConfirm) {
			title_lbl.setText(R.string.SETPASS_RECONFIRM);
			title.setText(R.string.ChangePasscode);
		}

		for (int i = 0; i < 4; i++) {
			// Both digit buffers are overwritten with 0, 1, 2, 3 here and refilled as digits are
			// typed.
			preCodes[i] = currCode[i] = i;
			fields[i].setText("");
		}
		currCount = 0;
		this.setVisibility(View.VISIBLE);
	}

	// 0 new passcode, 1 comfirm passcode, 2 enter passcode, 3 set passcode, 4
	// new passcode, 6 reconfirm new passcode
	public void complete() {
		// Reads the digits back from the fields rather than from currCode; onClick fills the
		// fields in order, so each holds one digit by now.
		int[] p = new int[4];
		for (int i = 0; i < 4; i++) {
			p[i] = Integer.parseInt(fields[i].getText().toString());
		}
		// First entry of a new code: keep it in preCodes and ask for the same code again.
		if (passCodeViewMode == PASSCodeState_NewPassCode) {
			passCodeViewMode = PASSCodeState_ConfirmPassCode;
			title_lbl.setText(R.string.CONFIRMPASSCODE);
			for (int i = 0; i < PASSCODELONGTH; i++) {
				preCodes[i] = currCode[i];
				fields[i].setText("");
			}
			currCount = 0;
			return;
		} else if (passCodeViewMode == PASSCodeState_ConfirmPassCode) {
			// Digit-by-digit match against the first entry; on a mismatch preCodes keeps that
			// first entry, so only the confirmation is retyped.
			boolean flag = true;
			for (int i = 0; i < PASSCODELONGTH; i++) {
				if (preCodes[i] != p[i]) {
					flag = false;
				}
			}
			if (flag == false) {
				title_lbl.setText(R.string.WRONGPASSCODE);
				currCount = 0;
				for (int i = 0; i < PASSCODELONGTH; i++) {
					fields[i].setText("");
				}
				title_lbl.setTextColor(Color.parseColor("#A63F3D"));
			} else {
				// Each digit is formatted separately, so digits 0, 4, 0, 7 give "0407" with the
				// leading zero kept; commit() writes before the listener is told.
				String str = String.format("%d%d%d%d", p[0], p[1], p[2], p[3]);
				edit.putString(PASSCODE_KEY, str);
				edit.commit();
				showWorkList();
			}
			currCount = 0;
			return;
		} else if (passCodeViewMode == PASSCodeState_EnterPassCode) {
			String str = String.format("%d%d%d%d", p[0], p[1], p[2], p[3]);
			// Compares the typed string with the stored one; a match notifies the listener and
			// leaves the mode at 2 for the next entry.
			String passcode = prefs.getString(PASSCODE_KEY, null);

			if (passcode.equals(str) == false) {
				title_lbl.setText(R.string.WRONGPASSCODE);
				currCount = 0;
				for (int i = 0; i < PASSCODELONGTH; i++) {
					fields[i].setText("");
				}
				title_lbl.setTextColor(Color.parseColor("#A63F3D"));
			} else {
				showWorkList();
			}
			currCount = 0;
			return;
		} else if (passCodeViewMode == PASSCodeState_SetPassCode) {
			String str = String.format("%d%d%d%d", p[0], p[1], p[2], p[3]);
			// Old-code check before changing; an absent key reads as "", which never equals four
			// digits.
			String passcode = prefs.getString(PASSCODE_KEY, "");

			if (passcode.equals(str) == false) {
				title_lbl.setText(R.string.WRONGPASSCODE);
				currCount = 0;
				for (int i = 0; i < PASSCODELONGTH; i++) {
					fields[i].setText("");
				}
				title_lbl.setTextColor(Color.parseColor("#A63F3D"));
			} else {
				// Old code accepted: move to state 4 and collect the replacement code.
				passCodeViewMode = PASSCodeState_SetPassCode_NewPassCode;
				title_lbl.setText(R.string.NEWPASSCODE);
				for (int i = 0; i < PASSCODELONGTH; i++) {
					preCodes[i] = currCode[i];
					fields[i].setText("");
				}
				currCount = 0;
				return;
			}
		} else if (passCodeViewMode == PASSCodeState_SetPassCode_NewPassCode
				|| passCodeViewMode == PASSCodeState_SetPassCode_Confirm) {
			// First entry of the replacement code is kept in preCodes; the next entry must match
			// it.
			passCodeViewMode = PASSCodeState_SetPassCode_ReConfirm;
			title_lbl.setText(R.string.SETPASS_RECONFIRM);
			for (int i = 0; i < PASSCODELONGTH; i++) {
				preCodes[i] = currCode[i];
				fields[i].setText("");
			}
			currCount = 0;
			return;
		} else if (passCodeViewMode == PASSCodeState_SetPassCode_ReConfirm) {
			// A mismatch shows its own message and stays in mode 6, so only the re-confirmation is
			// retyped.
			boolean flag = true;
			for (int i = 0; i < PASSCODELONGTH; i++) {
				if (preCodes[i] != p[i]) {
					flag = false;
				}
			}
			if (flag == false) {
				title_lbl.setText(R.string.SETPASSCODE_WRONGPASSCODE);
				title_lbl.setTextColor(Color.parseColor("#A63F3D"));
				for (int i = 0; i < PASSCODELONGTH; i++) {
					fields[i].setText("");
				}
				currCount = 0;
				return;
			} else {
				// The new code replaces the stored one and the view hides; no listener call is
				// made on this path.
				String str = String
						.format("%d%d%d%d", p[0], p[1], p[2], p[3]);
				edit.putString(PASSCODE_KEY, str);
				edit.commit();
				this.setVisibility(View.INVISIBLE);
				return;
			}
		}

	}

	/**
	 * Forwards to the listener if one is set; without one a correct code has no further effect.
	 */
	public void showWorkList() {
		if (listener != null) {
			listener.showWorkList();
		}
	}

	/**
	 * Single listener slot; a later call replaces the earlier listener.
	 */
	public void setPassCodeViewListneer(PassCodeViewListener PassCodeViewListneer) {
		this.listener = PassCodeViewListneer;
	}

}
