/*
 * Drives a settings list whose rows are chosen only by position: the phone layout has 13 rows and
 * the tablet layout has 15, which adds a compare section. The constructor reads the current values
 * once from CorePACSManager and the "defaultserver" preferences. getView then builds each row,
 * seeds its checkbox or seek bar from those fields, and attaches listeners that update the field
 * and commit the new value to the same preferences. Positions are hard-coded in getCount, in the
 * row branches and in the checkbox listener, so adding or moving a row means changing all three
 * together.
 */
package com.telrevia.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telrevia.LoginActivity;
import com.telrevia.R;
import com.telrevia.core.CorePACSManager;
import com.telrevia.view.PACSSeekBar;
import com.telrevia.view.PACSSeekBarListener;

public class SettingAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Activity activity;
	/**
	 * Default search flag, shown on row 2 and saved under "usedefault".
	 */
	private boolean use;
	private boolean use3g;
	private boolean useRawDownload;
	private Context context;
	private boolean useAutoDelete;
	/**
	 * Auto-delete seek bar position, written back from the seek bar listener and stored under
	 * "autoDelete".
	 */
	public float autoDelete;
	private boolean useCompare;
	/**
	 * Selects between the two position layouts in getView and the row count in getCount.
	 */
	private boolean isPhone;
	private SharedPreferences prefs;
	/**
	 * One editor is shared by all row listeners, and each change is committed at once rather than
	 * batched.
	 */
	private SharedPreferences.Editor edit;
	/**
	 * Setting values are captured here and kept in step with their checkboxes, so rebuilt rows
	 * show the current state.
	 */
	public SettingAdapter(Context context, Activity activity,boolean isPhone) {
		CorePACSManager manager = CorePACSManager.getInstance();
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
		use = manager.useDefaultSearchFilter();
		prefs = activity.getSharedPreferences("defaultserver",
				Context.MODE_PRIVATE);
		edit = prefs.edit();
		use = manager.useDefaultSearchFilter();
		use3g = manager.use3GDownload();
		// Raw download is the only flag read straight from preferences; the others come from the
		// manager.
		useRawDownload = prefs.getBoolean("useRawDownload", false);
		useAutoDelete = manager.useAutoDelete();
		autoDelete = manager.getAutoDeleteValue();
		useCompare = manager.useCompare();
		this.context = context;
		this.isPhone = isPhone;
	}

	@Override
	public int getCount() {
		// Phone rows run from 0 to 12 and tablet rows from 0 to 14; the two extra rows are the
		// compare header and checkbox at positions 4 and 5.
		return isPhone?13:15;
	}

	@Override
	public String getItem(int position) {
		// Rows carry no item objects; all row content comes from the position checks in getView.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		// A new row is inflated on every call and the recycled view is ignored, so no state from
		// another position can carry over into this row.
		View view = mInflater.inflate(R.layout.setting_list_item, null);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView desc = (TextView) view.findViewById(R.id.desc);
		CheckBox check = (CheckBox) view.findViewById(R.id.checkBox);
		final PACSSeekBar progressView = (PACSSeekBar) view.findViewById(R.id.seekBar2);
		ImageButton buttom = (ImageButton) view.findViewById(R.id.next);
		if(isPhone){
			// Title and header rows return their own view early and skip the listener wiring at
			// the end, so they never reach the shared button or checkbox handlers.
			if (position == 0) {
	            return mInflater.inflate(R.layout.title, null);
	        } else if (position == 1) {
	            TextView view1 = (TextView) mInflater.inflate(R.layout.header, null);
	            view1.setText(context.getString(R.string.Search));
	            return view1;
	        } else if (position == 2) {
	            title.setText(context.getString(R.string.Use_Default_search));
	            desc.setText(context.getString(R.string.When_the_worklist_is_opened_the_search_results_for_the_default_search_are_displayed));
	            buttom.setVisibility(View.GONE);
	            check.setChecked(use);
	        } else if (position == 3) {
	            title.setText(context.getString(R.string.Auto_logout_time));
	            desc.setText(R.string.Configure_the_auto_logout);
	            // The auto-logout row is the only phone row that keeps its next button visible,
	            // and that button opens dialog 20 through the click handler below.
	            check.setVisibility(View.GONE);
	        } else if (position == 4) {
	            TextView view1 = (TextView) mInflater.inflate(R.layout.header, null);
	            view1.setText(R.string.About);
	            return view1;
	        }else if (position == 5) {
	        	 title.setText(context.getString(R.string.setting_version));
	            desc.setText(LoginActivity.sversion);
	            buttom.setVisibility(View.GONE);
	            check.setVisibility(View.GONE);
	        }else if (position == 6) {
	        	 title.setText(context.getString(R.string.Interface_version));
	            desc.setText("2.1.4.3");
	            buttom.setVisibility(View.GONE);
	            check.setVisibility(View.GONE);
	        }  else if (position == 7) {
	            TextView view1 = (TextView) mInflater.inflate(R.layout.header, null);
	            view1.setText(context.getString(R.string.Auto_delete));
	            return view1;
	        }else if (position == 8) {
	            title.setText(context.getString(R.string.Auto_delete));
	            desc.setText("");
	            buttom.setVisibility(View.GONE);
	            check.setChecked(useAutoDelete);
	        }else if(position == 9){
				// post queues the call on the view's message queue, so the stored position is
				// applied after the row has been returned and laid out, and autoDelete is read
				// only when the task runs.
				progressView.post(new Runnable() {
					
					@Override
					public void run() {
						progressView.setPosiotion(autoDelete);
					}
				});
				progressView.setPACSSeekBarListener(new PACSSeekBarListener() {
					
					@Override
					public void BufferingProgressBarChange(PACSSeekBar view,
							float pos, int flag) {
						// Only flag 1 stores the bar's current position into autoDelete and the
						// preferences; any other flag changes nothing.
						switch (flag) {
						case 1:{
							synchronized (this) {
								autoDelete =  view.getPosiotion();
								edit.putFloat("autoDelete", autoDelete);
								edit.commit();
							}
						}
							break;

						default:
							break;
						}
					}
				});
	        	// The seek bar row hides the title, description, button and checkbox, so the bar
	        	// is its only visible control.
	        	progressView.setVisibility(View.VISIBLE);
	            title.setText("");
	            desc.setText("");
	            desc.setText("");
	            buttom.setVisibility(View.GONE);
	            check.setVisibility(View.GONE);
	        }else if(position == 10){
	        	// An empty header separates the raw download and 3G rows from the auto-delete
	        	// section.
	        	TextView view1 = (TextView) mInflater.inflate(R.layout.header, null);
	            view1.setText("");
	            return view1;
	        }else if(position == 11){
	        	 title.setText(context.getString(R.string.Use_Raw_download));
	            desc.setText(R.string.All_setting_value_you_ve_modified_will_be_applied_from_your_next_login);
	            buttom.setVisibility(View.GONE);
	            check.setChecked(useRawDownload);
	        }else if(position == 12){
	        	// The 3G row is the last phone row and is saved under "use3g".
	        	title.setText(R.string.Ues_3G);
	            desc.setText("");
	            buttom.setVisibility(View.GONE);
	            check.setChecked(use3g);
	        }
	        // A focusable button inside a list row takes focus from the row and blocks the list's
	        // item clicks; turning focus off keeps the rows clickable.
	        buttom.setFocusable(false);
	        buttom.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                activity.showDialog(20);
	            }
	        });
	        // The listener is attached only after setChecked has seeded the checkbox, so filling
	        // in the row does not trigger a write back to the preferences.
	        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	            @Override
	            public void onCheckedChanged(CompoundButton buttonView,
	                    boolean isChecked) {
	                // The captured final position decides which setting a toggle changes, and
	                // these numbers must match the phone rows above; for example, position 8 is
	                // auto-delete.
	                if (position == 2) {
	                    use = isChecked;
	                    edit.putBoolean("usedefault", isChecked);
	                    edit.commit();
	                } else if (position == 8) {
	                    useAutoDelete = isChecked;
	                    edit.putBoolean("useAutoDelete", isChecked);
	                    edit.commit();
	                }else if (position == 11) {
	                    useRawDownload = isChecked;
	                    edit.putBoolean("useRawDownload", isChecked);
	                    edit.commit();
	                }else if (position == 12) {
	                    use3g = isChecked;
	                    edit.putBoolean("use3g", isChecked);
	                    edit.commit();
	                }
	            }
	        });
		}else{
			// Tablet layout: the same rows as on the phone, except that a compare header and
			// checkbox at 4 and 5 push every later row down by two, so the version row is at 7,
			// auto-delete at 10 and its seek bar at 11.
			if (position == 0) {
	            return mInflater.inflate(R.layout.title, null);
	        } else if (position == 1) {
	            TextView view1 = (TextView) mInflater.inflate(R.layout.header, null);
	            view1.setText(context.getString(R.string.Search));
	            return view1;
	        } else if (position == 2) {
	            title.setText(context.getString(R.string.Use_Default_search));
	            desc.setText(context.getString(R.string.When_the_worklist_is_opened_the_search_results_for_the_default_search_are_displayed));
	            buttom.setVisibility(View.GONE);
	            check.setChecked(use);
	        } else if (position == 3) {
	            title.setText(context.getString(R.string.Auto_logout_time));
	            desc.setText(R.string.Configure_the_auto_logout);
	            check.setVisibility(View.GONE);
	        } else if (position == 4) {
	            TextView view1 = (TextView) mInflater.inflate(R.layout.header, null);
	            view1.setText(context.getString(R.string.Use_Compare));
	            return view1;
	        } else if (position == 5) {
	            title.setText(context.getString(R.string.Use_Compare));
	            buttom.setVisibility(View.GONE);
	            check.setChecked(useCompare);
	        }
	        // A separate if chain starts here; positions 2, 3 and 5 fall through it without
	        // matching, and rows 0, 1 and 4 have already returned.
	        if (position == 6) {
	            TextView view1 = (TextView) mInflater.inflate(R.layout.header, null);
	            view1.setText(R.string.About);
	            return view1;
	        }else if (position == 7) {
	        	 title.setText(context.getString(R.string.setting_version));
	            desc.setText(LoginActivity.sversion);
	            buttom.setVisibility(View.GONE);
	            check.setVisibility(View.GONE);
	        }else if (position == 8) {
	        	 title.setText(context.getString(R.string.Interface_version));
	            desc.setText("2.1.4.3");
	            buttom.setVisibility(View.GONE);
	            check.setVisibility(View.GONE);
	        }  else if (position == 9) {
	            TextView view1 = (TextView) mInflater.inflate(R.layout.header, null);
	            view1.setText(context.getString(R.string.Auto_delete));
	            return view1;
	        }else if (position == 10) {
	            title.setText(context.getString(R.string.Auto_delete));
	            desc.setText("");
	            buttom.setVisibility(View.GONE);
	            check.setChecked(useAutoDelete);
	        }else if(position == 11){
				progressView.post(new Runnable() {
					
					@Override
					public void run() {
						progressView.setPosiotion(autoDelete);
					}
				});
				progressView.setPACSSeekBarListener(new PACSSeekBarListener() {
					
					@Override
					public void BufferingProgressBarChange(PACSSeekBar view,
							float pos, int flag) {
						switch (flag) {
						case 1:{
							synchronized (this) {
								autoDelete =  view.getPosiotion();
								edit.putFloat("autoDelete", autoDelete);
								edit.commit();
							}
						}
							break;

						default:
							break;
						}
					}
				});
			progressView.setVisibility(View.VISIBLE);
			title.setText("");
			desc.setText("");
			desc.setText("");
			buttom.setVisibility(View.GONE);
			check.setVisibility(View.GONE);
	    }else if(position == 12){
	    	TextView view1 = (TextView) mInflater.inflate(R.layout.header, null);
	        view1.setText("");
	        return view1;
	    }else if(position == 13){
	    	 title.setText(context.getString(R.string.Use_Raw_download));
	        desc.setText(R.string.All_setting_value_you_ve_modified_will_be_applied_from_your_next_login);
	        buttom.setVisibility(View.GONE);
	        check.setChecked(useRawDownload);
	    }else if(position == 14){
	    	title.setText(R.string.Ues_3G);
	        desc.setText("");
	        buttom.setVisibility(View.GONE);
	        check.setChecked(use3g);
	    }
	    buttom.setFocusable(false);
	    buttom.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	            activity.showDialog(20);
	        }
	    });
	    // Tablet positions here are the phone numbers shifted by two from 4 on, plus position 5
	    // for compare, which is saved under "useCompare".
	    check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	        @Override
	        public void onCheckedChanged(CompoundButton buttonView,
	                boolean isChecked) {
	            if (position == 2) {
	                use = isChecked;
	                edit.putBoolean("usedefault", isChecked);
	                edit.commit();
	            } else if (position == 5) {
	                useCompare = isChecked;
	                edit.putBoolean("useCompare", isChecked);
	                edit.commit();
	            }else if (position == 10) {
	                useAutoDelete = isChecked;
	                edit.putBoolean("useAutoDelete", isChecked);
	                edit.commit();
	            }else if (position == 13) {
	                useRawDownload = isChecked;
	                edit.putBoolean("useRawDownload", isChecked);
	                edit.commit();
	            }else if (position == 14) {
	                use3g = isChecked;
	                edit.putBoolean("use3g", isChecked);
	                edit.commit();
	            }
	        }
	    });
		}
        
		// Setting rows return the shared item layout filled in above; header and title rows have
		// already returned.
		return view;
	}
}
