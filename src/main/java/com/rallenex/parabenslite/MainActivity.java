/*
 * Shows the stored people sorted by upcoming birthday or by name, and offers a side drawer with
 * settings, rating, help and an ad-removal purchase. onCreate reads the cached premium flag first,
 * because that flag picks the layout and decides whether billing setup and the banner ad run. The
 * billing callbacks later refresh the flag and write it back to default shared preferences, so a
 * change only shows after the activity is created again. reload() is the shared path that refills
 * the people field on a worker thread and rebinds the list on the UI thread. A long press on a row
 * dials, texts, emails, opens a profile or deletes that person, and results from child activities
 * trigger a reload or an alarm reset depending on their extras.
 */
package com.rallenex.parabenslite;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rallenex.parabenslite.adapter.MenuListAdapter;
import com.rallenex.parabenslite.adapter.PersonAdapter;
import com.rallenex.parabenslite.entity.Person;
import com.rallenex.parabenslite.receiver.AlarmReceiver;
import com.rallenex.parabenslite.service.AlarmService;
import com.rallenex.parabenslite.sqlite.PersonOpenHelper;
import com.rallenex.parabenslite.util.IabHelper;
import com.rallenex.parabenslite.util.IabResult;
import com.rallenex.parabenslite.util.Inventory;
import com.rallenex.parabenslite.util.KeyBuilder;
import com.rallenex.parabenslite.util.Purchase;
import com.rallenex.parabenslitelite.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The people field is written by the worker thread in fillValues and read on the UI thread;
 * context-menu positions index straight into it, so it must hold the same list, in the same order,
 * as the adapter currently shown.
 */
public class MainActivity extends AppCompatActivity {
	
	private ListView listView;
	private PersonOpenHelper db;
	/**
	 * Replaced as a whole by fillValues and fillByName rather than edited in place, so any list
	 * held by an earlier adapter is not updated.
	 */
	private List<Person> people;
	private ArrayAdapter<String> mAdapter;
	private ProgressDialog dialog;
	private EditText find;
	private SharedPreferences prefs;
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000, the repeat interval passed to setRepeating in
	 * resetAlarm.
	 */
	private static final int MILLISECONDS_IN_DAY = 86400000; 
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView mDrawerList;
    // key for in-app purchases for user premium
    private static final String SKU_PREMIUM = "happy_birthday_ads_removal";
    // request code for the purchase flow
    private static final int RC_REQUEST = 1001;
    // In-app billing object to interface with Play Store helper
    private IabHelper mHelper;
	// User is premium
    boolean mIsPremium = false;

    /**
     * Id under which createNotificationChannel registers the high-importance channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "happyBirthday";
	
	// banner ad
    private AdView adView;

	@Override
	@RequiresApi(api = Build.VERSION_CODES.O)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, since the flag selects between the layout with an ad and
		// the one without.
		checkPremium();

		if(mIsPremium){
			setContentView(R.layout.activity_fragment_main_no_ad);
		}else{
			setContentView(R.layout.activity_fragment_main);
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The service is started on every creation of this activity.
		startService(new Intent(this, AlarmService.class));
		listView = findViewById(R.id.pplListView);
        // Registering the list makes a long press call onCreateContextMenu and then
        // onContextItemSelected.
        registerForContextMenu(listView);

		mDrawerList = findViewById(R.id.navList);
		mDrawerLayout = findViewById(R.id.drawer_layout);

        addDrawerItems();
        setupDrawer();

        // getSupportActionBar can return null; the exception is only logged and the drawer icon is
        // then not shown.
        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }catch(Exception e){
            Log.e("phys timer", e.getMessage());
        }

		// In-app purchase stuff
        if(!mIsPremium){
            // mHelper is created only on this branch, so it stays null for premium users.
            String base64EncodedPublicKey = KeyBuilder.buildBase64Key();
            mHelper = new IabHelper(this, base64EncodedPublicKey);
            try{
                mHelper.startSetup(new
                       IabHelper.OnIabSetupFinishedListener() {
                           public void onIabSetupFinished(IabResult result)
                           {
                               if (!result.isSuccess()) {
                                   // Oh noes, there was a problem.
                                   Log.d("Phys Timer", "Problem setting up In-app Billing: " + result);
                               }
                               // onDestroy disposes of the helper and nulls it, so a setup result
                               // that arrives after destruction stops here instead of querying
                               // inventory.
                               if (mHelper == null) return;
                               Log.d("Phys timer", "Setup successful. Querying inventory.");
                               mHelper.queryInventoryAsync(mGotInventoryListener);
                           }
                       });
            }catch(Exception e){
                e.printStackTrace();
            }
        }

		FloatingActionButton actionAdd = findViewById(R.id.action_add);
		actionAdd.setOnClickListener(new OnClickListener() {            
            public void onClick(View v) {
                // Request code 0; what happens afterwards depends only on the extras checked in
                // onActivityResult.
                startActivityForResult(new Intent(getApplicationContext(), NewPersonActivity.class), 0);
            }
        });

		// banner ad
        if(!mIsPremium){
            try{
                adView = findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // An empty default means no custom sound is attached to the channel.
        createNotificationChannel(prefs.getString("NotSound", ""));

		// fill listview with the people in our db
		reload();
	}

    /**
     * Builds a high-importance channel with red lights, vibration and public lock-screen
     * visibility, and registers it with the NotificationManager. On devices below API 26 it does
     * nothing. A sound is attached only when the NotSound preference is non-empty, and the string
     * passed in is then parsed as a URI.
     */
    private void createNotificationChannel(String notSound) {
	    // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "My Notifications", importance);
            notificationChannel.setDescription(getResources().getString(R.string.notification_channel_description));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            if(!prefs.getString("NotSound", "").equals("")) {
                AudioAttributes att = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                notificationChannel.setSound(Uri.parse(notSound), att);
            }

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId()==R.id.pplListView) {
			menu.setHeaderTitle(R.string.chooseaction);
			menu.add(Menu.NONE, 0, 0, R.string.birthdaytoday11);
			menu.add(Menu.NONE, 1, 1, R.string.birthdaytoday12);
			menu.add(Menu.NONE, 2, 2, R.string.birthdaytoday13);
            menu.add(Menu.NONE, 3, 3, R.string.birthdaytoday14);
            menu.add(Menu.NONE, 4, 4, R.string.removeperson);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		// info.position is the adapter index of the pressed row and is used directly as an index
		// into people.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
		int menuItemPosition = info.position;			
		
        int  menuItemIndex = item.getItemId();
		switch(menuItemIndex) {
			case 0:
				// Non-empty phone0 and phone1 are joined with ";" and then split, giving a dialog
				// with one or two numbers; for example phone0 "912" and phone1 null give "912;",
				// which splits to ["912"] because trailing empty strings are dropped.
				String phone = "";
				if(people.get(menuItemPosition).getPhone0() != null && !people.get(menuItemPosition).getPhone0().equals("")) phone += people.get(menuItemPosition).getPhone0() + ";";
				if(people.get(menuItemPosition).getPhone1() != null && !people.get(menuItemPosition).getPhone1().equals("")) phone += people.get(menuItemPosition).getPhone1() + ";";
				if(phone.length() > 0) {
					final String[] phones = phone.split(";");
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.choosephone);
					builder.setItems(phones, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					    	// Empty numbers were filtered out above, so charAt(0) has a character.
					    	// For example, "912" is dialled as "0912"; "+351912" stays as it is.
					    	if(phones[id].charAt(0) != '0' && phones[id].charAt(0) != '+') {
					    		phones[id] = "0" + phones[id];
					    	}
					    	// ACTION_DIAL opens the dialer with the number filled in; the user
					    	// still has to place the call.
					    	Intent call = new Intent(Intent.ACTION_DIAL);
							call.setData(Uri.parse("tel:"+phones[id]));
							startActivityForResult(call, 0);
					    }
					});
					builder.create().show();
				} else {
					Toast.makeText(this, R.string.nophones, Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				// Same join-and-split pattern as for phones, applied to email0 and email1.
				String email = "";
				if(people.get(menuItemPosition).getEmail0() != null && !people.get(menuItemPosition).getEmail0().equals("")) email += people.get(menuItemPosition).getEmail0() + ";";
				if(people.get(menuItemPosition).getEmail1() != null && !people.get(menuItemPosition).getEmail1().equals("")) email += people.get(menuItemPosition).getEmail1() + ";";
				if(email.length() > 0) {
					final String[] emails = email.split(";");
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.chooseemail);
					builder.setItems(emails, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					    	// A mailto URI addressed to the chosen email, with the subject taken
					    	// from a string resource, shown through a chooser.
					    	Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts( "mailto",emails[id], null));
					    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.birthdaytoday15));
					    	startActivity(Intent.createChooser(emailIntent, "Send email"));

					    }
					});
					builder.create().show();
				} else {
					Toast.makeText(this, R.string.noemails, Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				String phoneSMS = "";
				if(people.get(menuItemPosition).getPhone0() != null && !people.get(menuItemPosition).getPhone0().equals("")) phoneSMS += people.get(menuItemPosition).getPhone0() + ";";
				if(people.get(menuItemPosition).getPhone1() != null && !people.get(menuItemPosition).getPhone1().equals("")) phoneSMS += people.get(menuItemPosition).getPhone1() + ";";
				if(phoneSMS.length() > 0) {
					final String[] phonesSMS = phoneSMS.split(";");
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.choosephone);
					builder.setItems(phonesSMS, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					    	// Applies the same leading-zero rule as the dial option before
					    	// building the sms URI.
					    	if(phonesSMS[id].charAt(0) != '0' && phonesSMS[id].charAt(0) != '+') {
					    		phonesSMS[id] = "0" + phonesSMS[id];
					    	}
					    	Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phonesSMS[id], null));
							startActivityForResult(smsIntent, 0);
					    }
					});
					builder.create().show();
				} else {
					Toast.makeText(this, R.string.nophones, Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
                // Opens a profile URI built from the stored id; if starting that activity throws,
                // it falls back to a web URL built from the person's name instead.
                if(people.get(menuItemPosition).getFacebookId() != null && !people.get(menuItemPosition).getFacebookId().equals("")) {
                    try{
                        String facebookScheme = "fb://profile/"+people.get(menuItemPosition).getFacebookId();
                        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookScheme));
                        startActivity(facebookIntent);
                    }catch(Exception e){
                        e.printStackTrace();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/"+people.get(menuItemPosition).getName())));
                    }
				} else {
					Toast.makeText(this, R.string.nofaceid, Toast.LENGTH_SHORT).show();
				}
				break;
            case 4:
                // A fresh helper is opened for the delete and closed before the reload thread
                // opens its own in fillValues.
                db = new PersonOpenHelper(this, null, null, 1);
                db.getWritableDatabase();
                try{
                    // delete person
                    db.removePerson(String.valueOf(people.get(menuItemPosition).getId()));
                    db.close();
                    // reload people
                    dialog = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.loading1), true);
                    // Repeats reload's refill-and-rebind: fillValues runs off the UI thread, and
                    // the adapter swap plus dialog dismissal run back on it.
                    new Thread(new Runnable() {
                        public void run() {
                            fillValues();
                            MainActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    listView = findViewById(R.id.pplListView);
                                    PersonAdapter adapter = new PersonAdapter(getApplicationContext(), people);
                                    listView.setAdapter(adapter);
                                    listView.setOnItemClickListener(new OnItemClickListener() {

                                        @Override
                                        public void onItemClick(AdapterView<?> arg0,View v, int position, long arg3) {
                                            Person item = (Person)listView.getItemAtPosition(position);
                                            Intent iNewPerson = new Intent(MainActivity.this, NewPersonActivity.class);
                                            iNewPerson.putExtra("id", item.getId());
                                            MainActivity.this.startActivityForResult(iNewPerson, 1);
                                        }
                                    });
                                    MainActivity.this.dialog.dismiss();
                                }
                            });
                        }
                    }).start();

                }catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(this, R.string.genericerror, Toast.LENGTH_SHORT).show();
                }
                break;
			}
		  // Returns true for every item id, so the selection is always treated as handled here.
		  return true;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // For the purchase request this branch only parses productId from the returned JSON to log
	    // it; mIsPremium is not changed here.
	    if(requestCode == RC_REQUEST){
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode == RESULT_OK) {
                // The user has successfully upgraded to pro.
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    Log.i("Phys Timer", "You have bought the " + sku);

                } catch (JSONException e) {
                    Log.i("Phys Timer", "Failed to parse purchase data.");
                    e.printStackTrace();
                }
            }

        }
	    // data must be non-null on RESULT_OK; the "update" extra is checked first, so when both
	    // extras are present only the reload runs.
	    if(resultCode == RESULT_OK && data.getStringExtra( "update" ) != null){
	    	reload();
	    } else if(resultCode == RESULT_OK && data.getStringExtra( "setAlarm" ) != null){
	    	resetAlarm();
		} 
    }

	/**
	 * Schedules the repeating AlarmReceiver broadcast at the "notTime" preference (an "HH:mm"
	 * value, default 14:00). Calendar is set to that time today, with seconds at 1, and moved one
	 * day forward if that time has already passed. For example, at 15:30 with 14:00 stored, the
	 * first alarm is tomorrow at 14:00:01 and then repeats every 86,400,000 ms. Because the
	 * PendingIntent uses request code 0 and the same intent, setRepeating replaces any earlier
	 * alarm for it.
	 */
	private void resetAlarm() {
		String[] time = prefs.getString("notTime", "14:00").split(":");
		
		Calendar cur_cal = Calendar.getInstance();

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_YEAR, cur_cal.get(Calendar.DAY_OF_YEAR));
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
		cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));
		cal.set(Calendar.SECOND, 01);
		cal.set(Calendar.DAY_OF_MONTH, cur_cal.get(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.MONTH, cur_cal.get(Calendar.MONTH));
		
		
		Intent intent = new Intent(this, AlarmReceiver.class);
    	PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
    	
    	// Both branches register the same alarm; they differ only in the day added when the time
    	// has passed.
    	if(cur_cal.after(cal)) {
    		// time already passed today, start tomorrow
    		cal.add(Calendar.DAY_OF_MONTH, 1);
	    	am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), MILLISECONDS_IN_DAY, sender); 
    	}
    	else {
	    	am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), MILLISECONDS_IN_DAY, sender); 
    	}
    	Toast.makeText(this, R.string.alarmreset, Toast.LENGTH_SHORT).show();
    	
	}

	/**
	 * Rebuilds people from a new helper, choosing the query by the "OrderBy" preference. An empty
	 * value or the remaining_days string gives birthday order, rotated so that birthdays from
	 * today to year end come first and earlier ones follow. Any other value gives name order. If a
	 * query throws ParseException, people is left as the emptied or new list.
	 */
	private void fillValues() {
		
		List<Person> peoplePassed = new ArrayList<Person>();
		List<Person> peopleUpcoming = new ArrayList<Person>();
		
		// Clearing here guarantees an empty result if the query below throws.
		if(people != null) people.clear();
		else 
			people = new ArrayList<Person>();

		db = new PersonOpenHelper(getApplicationContext(),null,null, 1);
		db.getWritableDatabase();
		
		 String criteria = prefs.getString("OrderBy", "");
        if(criteria.equals(getResources().getString(R.string.remaining_days)) || criteria.equals("")) {
        	try {
				people = db.getPeopleByBirthday();
				db.close();
				
	        	Calendar current = Calendar.getInstance();
	        	
	    		for(int i = 0; i < people.size(); i++){
	    			// Accepts "yyyy-MM-dd" (three parts, with year ignored) or "MM-dd" (two
	    			// parts), converting the month to Calendar's 0-based form.
	    			String[] birthday = people.get(i).getBirthday().split("-");
	    			// A birthday string with no "-" keeps day 0 and month 0, and day 0 is below
	    			// every day of the month, so such a person always lands in the passed group.
	    			int day = 0, month = 0;
	    			if(birthday.length > 2) {
	    				day = Integer.parseInt(birthday[2]);
	    				month= Integer.parseInt(birthday[1])-1;
	    			} else if(birthday.length == 2) {
	    				day = Integer.parseInt(birthday[1]);
	    				month= Integer.parseInt(birthday[0])-1;
	    			}
					// Today counts as upcoming. For example, on June 10 the dates 1985-06-10,
					// 2000-12-01 and 1990-03-05 end up ordered June 10, December 1, March 5;
					// within each group the query's own order is kept.
					if(month < current.get(Calendar.MONTH))
						peoplePassed.add(people.get(i));
					else if(month == current.get(Calendar.MONTH)) {
						if(day < current.get(Calendar.DAY_OF_MONTH)){
							peoplePassed.add(people.get(i));
						}else{
							peopleUpcoming.add(people.get(i));
						}
					} else if(month > current.get(Calendar.MONTH)){
						peopleUpcoming.add(people.get(i));
					}
	    		}
	    		
	    		// birthdays already passed this year go to the end
	    		for(int j = 0;j < peoplePassed.size(); j++){
	    			peopleUpcoming.add(peoplePassed.get(j));
	    		}
	    		// Upcoming followed by passed becomes the new people list.
	    		people = peopleUpcoming;
	    		
			} catch (ParseException e) {
				e.printStackTrace();
			}
        } else {
        	try {
				people = db.getPeopleByName();
				db.close();
			} catch (ParseException e) {
				
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Replaces people with the result of getByName for the search text; on ParseException the list
	 * stays empty.
	 */
	private void fillByName(String name) {
		if(people != null) people.clear();
		else
			people = new ArrayList<Person>();

		db = new PersonOpenHelper(getApplicationContext(),null,null, 1);
		db.getWritableDatabase();
        try {
			people = db.getByName(name);
			db.close();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Shows an indeterminate progress dialog, fills people on a worker thread, then on the UI
	 * thread binds a new PersonAdapter. A tap on a row opens NewPersonActivity with that person's
	 * id under request code 1. It also wires the search icon.
	 */
	public void reload(){
        // Keeps the soft keyboard hidden, so the search field does not pop it up when the screen
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        find = findViewById(R.id.etFind);
        dialog = ProgressDialog.show(MainActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.loading1), true);
        new Thread(new Runnable() {
            public void run() {
                fillValues();
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        listView = findViewById(R.id.pplListView);
                        PersonAdapter adapter = new PersonAdapter(getApplicationContext(), people);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> arg0,View v, int position, long arg3) {
                                Person item = (Person)listView.getItemAtPosition(position);
                                Intent iNewPerson = new Intent(MainActivity.this, NewPersonActivity.class);
                                iNewPerson.putExtra("id", item.getId());
                                MainActivity.this.startActivityForResult(iNewPerson, 1);
                            }
                        });

                        dialog.dismiss();
                    }
                });
            }
        }).start();

        // The search handler runs fillValues or fillByName directly in the click callback, with no
        // worker thread, then posts the same rebind; empty search text restores the full sorted
        // list.
        ImageView ivFind = findViewById(R.id.ivFind2);
        ivFind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(find.getText().toString().equals("")) { fillValues(); }          
                else { fillByName(find.getText().toString()); }
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        listView = findViewById(R.id.pplListView);
                        PersonAdapter adapter = new PersonAdapter(getApplicationContext(), people);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> arg0,View v, int position, long arg3) {
                                Person item = (Person)listView.getItemAtPosition(position);
                                Intent iNewPerson = new Intent(MainActivity.this, NewPersonActivity.class);
                                iNewPerson.putExtra("id", item.getId());
                                MainActivity.this.startActivityForResult(iNewPerson, 1);
                            }
                        });
                        dialog.dismiss();
                    }
                });
            }
        });

	}

	/**
	 * Drawer positions 0 to 3 follow the order of getTitles and getIcons, so all three must stay
	 * aligned.
	 */
	private void addDrawerItems() {
		MenuListAdapter menuAdapter = new MenuListAdapter(this, getTitles(), getIcons());
        mDrawerList.setAdapter(menuAdapter);
        mDrawerList.setOnItemClickListener(new OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {
                switch(position) {
					case 0:
						startActivityForResult(new Intent(getApplicationContext(), SettingsActivity.class), 0);
						break;
                    case 1:
                        Intent rate =new Intent(Intent.ACTION_VIEW);
                        rate.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.rallenex.parabenslitelite"));
                        startActivityForResult(rate, 0);
                        break;
                    case 2:
                        startActivityForResult(new Intent(getApplicationContext(), HelpActivity.class), 0);
                        break;
                    case 3:
                        if(mIsPremium){
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.you_are_premium),Toast.LENGTH_LONG).show();
                        }else{
                            try {
                                String payload = "happybirthday";
                                Log.e("Random gen Payload", ">>>" + payload);
                                // Exceptions from the purchase launch, including a null helper,
                                // are caught and shown as an error toast.
                                mHelper.launchPurchaseFlow(MainActivity.this, SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener, payload);
                            } catch (Exception e) {
                                Log.e("app",e.getMessage());
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error),Toast.LENGTH_LONG).show();
                            }
                        }
					default:
						break;
				}
        	}
        });
    }
	/**
	 * The toggle ties the action-bar home icon to the drawer and refreshes the options menu each
	 * time the drawer opens or closes.
	 */
	private void setupDrawer() {
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
        }

        @Override
        public void onDrawerClosed(View view) {
            super.onDrawerClosed(view);
            invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
        }
	};
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes to the toggle so that its indicator stays in step with the
        // new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // Activate the navigation drawer toggle
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        
        
        return super.onOptionsItemSelected(item);
    }
	
	public int[] getIcons() {
		// Index i here goes with index i in getTitles to form drawer row i.
		return new int[]{R.drawable.ic_action_settings, R.mipmap.ic_rate,R.mipmap.ic_help, R.mipmap.ic_cash};
	}
	
	public String[] getTitles() {
		// Titles for drawer rows 0 to 3, parallel to getIcons.
		return new String[]{getResources().getString(R.string.action_settings), getResources().getString(R.string.ratethisapp), getResources().getString(R.string.help), getResources().getString(R.string.buyfull)};
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.d("Phys timer", "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				Log.e("Phys timer", "Failed to query inventory: " + result);
				return;
			}

			Log.d("Phys timer", "Query inventory was successful.");


			Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
			mIsPremium = (premiumPurchase != null);
			savePremiumPreference();
			Log.d("Phys timer", "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

			Log.d("Phys timer", "Initial inventory query finished; enabling main UI.");
		}
	};
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		// On a successful purchase whose SKU matches SKU_PREMIUM, sets the flag and persists it;
		// failures and other SKUs leave the flag unchanged.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d("Phys timer", "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (result.isFailure()) {
				Log.e("Phys timer", "Error purchasing: " + result);
				return;
			}

			Log.d("Phys timer", "Purchase successful.");

			if (purchase.getSku().equals(SKU_PREMIUM)) {
				// bought ads removal
				Log.d("Phys timer", "Purchase is premium upgrade. Congratulating user.");
				Log.i("Phys timer", "Thank you for upgrading to premium!");
				mIsPremium = true;
				savePremiumPreference();
			}
		}
	};

    /**
     * Nulling mHelper after dispose is what the billing callbacks check, so late results are
     * ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            if(mHelper != null) mHelper.dispose();
        }catch(Exception e){
            Log.e("phys timer", "No Google Play installed");
        }
        mHelper = null;
    }

	/**
	 * commit writes synchronously, so the flag is on disk before checkPremium can read it on the
	 * next creation.
	 */
	private void savePremiumPreference(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putBoolean("isPremium", mIsPremium).commit();
	}

	/**
	 * Defaults to false when no purchase result has ever been saved.
	 */
	private void checkPremium(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mIsPremium = prefs.getBoolean("isPremium", false);
		Log.d("Phys Timer", "User is premium?: " + mIsPremium);
	}
}
