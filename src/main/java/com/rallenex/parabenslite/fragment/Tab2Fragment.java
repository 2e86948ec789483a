/*
 * Builds a settings tab that fills checkboxes, text fields and spinners from the default
 * SharedPreferences and writes each change straight back under a fixed key. Each widget is filled
 * from its key before it gets its listener, so loading a value is not taken as an edit, except
 * that the spinners still get a selection callback after layout. Picking a known mail server fills
 * in auth, cryptography, host and port in both the widgets and the preferences. Two test links
 * send a mail from the stored account to itself on a background thread, and ShowNotification turns
 * the outcome into a Toast on the main thread.
 */
package com.rallenex.parabenslite.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rallenex.parabenslite.email.SendEmailThread;
import com.rallenex.parabenslite.entity.Person;
import com.rallenex.parabenslite.interfaces.EmailEventInterface;
import com.rallenex.parabenslite.util.EmailSendType;
import com.rallenex.parabenslitelite.R;

/**
 * All setup happens in onCreateView; the listeners created there keep working on the fields below
 * after it returns.
 */
public class Tab2Fragment extends Fragment {

	/**
	 * Root of the inflated layout, kept so the anonymous listeners can look up other widgets
	 * later; it is replaced on each onCreateView call.
	 */
	private View view;
	/**
	 * Default preferences of the activity; every key written here is read back the next time the
	 * tab is built.
	 */
	private SharedPreferences prefs;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.tab_fragment2, container, false);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		final CheckBox emailAutoSend = view.findViewById(R.id.chkAutoSendEmailSettings1);
		// Both auto-send flags are off when their key has never been written.
		boolean emailAuto = prefs.getBoolean("AutoSendEmail", false);
		emailAutoSend.setChecked(emailAuto);
		emailAutoSend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The cost notice shows on every toggle, on or off, before the flag is
						// stored.
						Toast.makeText(getActivity(), R.string.emailcost, Toast.LENGTH_SHORT).show();
						// commit() writes synchronously on the UI thread, so the flag is stored
						// before the callback returns.
						prefs.edit().putBoolean("AutoSendEmail", isChecked).commit();
					}
				});

		final CheckBox smsAutoSend = view.findViewById(R.id.chkSMSAutoSendSettings1);
		boolean smsAuto = prefs.getBoolean("AutoSendSMS", false);
		smsAutoSend.setChecked(smsAuto);
		smsAutoSend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Toast.makeText(getActivity(), R.string.smscost, Toast.LENGTH_SHORT).show();
						prefs.edit().putBoolean("AutoSendSMS", isChecked).commit();
					}
				});

		final EditText birthdayText = view.findViewById(R.id.etBirthdayMessageSettings1);
		// Falls back to the localized birthday greeting when no text was saved; the second message
		// field below uses the same fallback under its own key.
		birthdayText.setText(prefs.getString("Text", getActivity().getResources().getString(R.string.happybirthday)));

		birthdayText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// Runs after every edit and rewrites the whole string, so the stored text
						// matches the field's current contents.
						prefs.edit().putString("Text", s.toString()).commit();
					}
				});

		final EditText birthdaySMSText = view.findViewById(R.id.etBirthdayMessageSettings2);
		birthdaySMSText.setText(prefs.getString("Text2", getActivity().getResources().getString(R.string.happybirthday)));

		birthdaySMSText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// Kept under Text2 so the two message fields never overwrite each other.
						prefs.edit().putString("Text2", s.toString()).commit();
					}
				});

		final Spinner emailServer = view.findViewById(R.id.spnEmailServerSettings);

		// The stored name is compared with the localized Gmail and Hotmail strings; a saved
		// Hotmail string selects item 1, while the 'other' string or any unknown value falls
		// through to item 2.
		String server = prefs.getString("Servidor de email", getActivity().getResources().getString(R.string.gmail));
		if (server.equals(getActivity().getResources().getString(R.string.gmail))) {
			emailServer.setSelection(0);
		} else if (server.equals(getActivity().getResources().getString(R.string.hotmail))) {
			emailServer.setSelection(1);
		} else {
			emailServer.setSelection(2);
		}

		emailServer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// Starts false for each new listener, so only the first callback after it is
					// attached is ignored.
					private boolean laidOut;

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// A Spinner also reports its initial selection to this listener once laid
						// out. That one is the stored choice, so it is skipped and keeps provider,
						// port, auth and cryptography as they were edited.
						if (!laidOut) {
							laidOut = true;
							return;
						}
						// Item 0 presets Gmail: STARTTLS, cryptography on, smtp.gmail.com, port
						// 465. Changing the widgets also fires their own listeners set up below,
						// which write the same keys, so the explicit commits and the listeners
						// store matching values.
						if (position == 0) {
							prefs.edit().putString("Servidor de email", getActivity().getResources().getString(R.string.gmail)).commit();

							// The callback's own view parameter hides the field, so the root is
							// reached through Tab2Fragment.this.view.
							Spinner spnEmailAuth = Tab2Fragment.this.view.findViewById(R.id.spnEmailAuthSettings1);
							spnEmailAuth.setSelection(1);
							prefs.edit().putString("EmailAuth", "STARTTLS").commit();

							CheckBox chkCryptography = Tab2Fragment.this.view.findViewById(R.id.chkCryptography);
							chkCryptography.setChecked(true);
							prefs.edit().putBoolean("Cryptography", true).commit();

							EditText etEmailProvider = Tab2Fragment.this.view.findViewById(R.id.etEmailProviderSettings1);
							etEmailProvider.setText("smtp.gmail.com");
							prefs.edit().putString("EmailProvider", "smtp.gmail.com").commit();

							EditText etEmailPort = Tab2Fragment.this.view.findViewById(R.id.etEmailPortSettings1);
							etEmailPort.setText("465");
							prefs.edit().putString("EmailPort", "465").commit();

						} else if (position == 1) {
							// Item 1 presets Hotmail with the same auth and cryptography, but
							// smtp.live.com on port 587.
							prefs.edit().putString("Servidor de email", getActivity().getResources().getString(R.string.hotmail)).commit();

							Spinner spnEmailAuth = Tab2Fragment.this.view.findViewById(R.id.spnEmailAuthSettings1);
							spnEmailAuth.setSelection(1);
							prefs.edit().putString("EmailAuth", "STARTTLS").commit();

							CheckBox chkCryptography = Tab2Fragment.this.view.findViewById(R.id.chkCryptography);
							chkCryptography.setChecked(true);
							prefs.edit().putBoolean("Cryptography", true).commit();

							EditText etEmailProvider = Tab2Fragment.this.view.findViewById(R.id.etEmailProviderSettings1);
							etEmailProvider.setText("smtp.live.com");
							prefs.edit().putString("EmailProvider", "smtp.live.com").commit();

							EditText etEmailPort = Tab2Fragment.this.view.findViewById(R.id.etEmailPortSettings1);
							etEmailPort.setText("587");
							prefs.edit().putString("EmailPort", "587").commit();
						} else {
							// Any other position only stores the 'other' name and leaves host,
							// port, auth and cryptography as the user set them.
							prefs.edit().putString("Servidor de email", getActivity().getResources().getString(R.string.other)).commit();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		final EditText emailAccount = view.findViewById(R.id.etEmailAccountSettings1);
		// Account, password, host and port are shown as an empty string when nothing is stored.
		emailAccount.setText(prefs.getString("EmailAccount", ""));

		emailAccount.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						prefs.edit().putString("EmailAccount", s.toString()).commit();
					}
				});

		final EditText emailPassword = view.findViewById(R.id.etEmailPasswordSettings1);
		emailPassword.setText(prefs.getString("EmailPassword", ""));

		emailPassword.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						prefs.edit().putString("EmailPassword", s.toString()).commit();
					}
				});
		
		final Spinner emailAuth = view.findViewById(R.id.spnEmailAuthSettings1);
		// Maps the stored auth text to a position: the localized 'none' string gives 0, STARTTLS
		// gives 1, and anything else gives 2.
		String auth = prefs.getString("EmailAuth", getActivity().getResources().getString(R.string.gmail));
		
		if (auth.equals(getActivity().getResources().getString(R.string.none))) {
			emailAuth.setSelection(0);
		} else if (auth.equals("STARTTLS")) {
			emailAuth.setSelection(1);
		} else {
			emailAuth.setSelection(2);
		}
		
		emailAuth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (position == 0) {
							prefs.edit().putString("EmailAuth", getActivity().getResources().getString(R.string.none)).commit();
						} else if (position == 1) {
							prefs.edit().putString("EmailAuth", "STARTTLS").commit();
						}else{
							// Position 2, and any higher one, is stored as the literal SSL/TLS.
							prefs.edit().putString("EmailAuth", "SSL/TLS").commit();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		final CheckBox chkCryptography = view.findViewById(R.id.chkCryptography);
		// Cryptography is on by default, unlike the auto-send flags.
		boolean crypto = prefs.getBoolean("Cryptography", true);
		chkCryptography.setChecked(crypto);
		chkCryptography.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						prefs.edit().putBoolean("Cryptography", isChecked).commit();
					}
				});

		final EditText emailProvider = view.findViewById(R.id.etEmailProviderSettings1);
		emailProvider.setText(prefs.getString("EmailProvider", ""));

		emailProvider.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						prefs.edit().putString("EmailProvider", s.toString()).commit();
					}
				});

		final EditText emailPort = view.findViewById(R.id.etEmailPortSettings1);
		emailPort.setText(prefs.getString("EmailPort", ""));

		emailPort.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						prefs.edit().putString("EmailPort", s.toString()).commit();
					}
				});

		// Both links start the same test send with the same settings.
		TextView tvEmailTest1 = view.findViewById(R.id.tvEmailTestSettings1);
		TextView tvEmailTest2 = view.findViewById(R.id.tvEmailTestSettings2);

		tvEmailTest1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Toast.makeText(getActivity(), R.string.sending, Toast.LENGTH_SHORT).show();

						// SendEmailThread is configured through setters and then run on a new
						// Thread, not on the UI thread.
						SendEmailThread emailRunnable = new SendEmailThread(getActivity());
						// From and to are both the stored account, so the test mail goes to the
						// sender's own address; with no account stored, both are empty strings.
						emailRunnable.setFrom(prefs.getString("EmailAccount", ""));
						emailRunnable.setSendAlert(false);
						emailRunnable.setSendTest(true);
						emailRunnable.setTo(prefs.getString("EmailAccount", ""));

						Person person = new Person();
						person.setEmail0(prefs.getString("EmailAccount", ""));

						// Here 'view' is the fragment's field, since the click parameter is named
						// v; the body always comes from the first message field, not the second.
						EditText birthdayText = view.findViewById(R.id.etBirthdayMessageSettings1);
						person.setMessage(birthdayText.getText().toString());

						emailRunnable.setPerson(person);

						// The send runs on emailThread, so the result is passed back to the UI
						// thread before any Toast is shown; the screen may be gone by then.
						emailRunnable.addEmailListener(new EmailEventInterface() {

									@Override
									public void onEmailSent(EmailSendType wasSent, Person thisPerson, String message) {
										// A fresh Runnable for each result carries the outcome to
										// the main looper.
										ShowNotification notification = new ShowNotification();
										notification.setWasSent(wasSent);
										new Handler(Looper.getMainLooper()).post(notification);
									}
								});

						// Each click starts its own thread, so repeated clicks send repeated test
						// mails.
						Thread emailThread = new Thread(emailRunnable);
						emailThread.start();

					}
				});

		tvEmailTest2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Same configuration and result path as the first test link.
						Toast.makeText(getActivity(), R.string.sending, Toast.LENGTH_SHORT).show();

						SendEmailThread emailRunnable = new SendEmailThread(getActivity());
						emailRunnable.setFrom(prefs.getString("EmailAccount", ""));
						emailRunnable.setSendAlert(false);
						emailRunnable.setSendTest(true);
						emailRunnable.setTo(prefs.getString("EmailAccount", ""));

						Person person = new Person();
						person.setEmail0(prefs.getString("EmailAccount", ""));

						EditText birthdayText = view.findViewById(R.id.etBirthdayMessageSettings1);
						person.setMessage(birthdayText.getText().toString());

						emailRunnable.setPerson(person);

						emailRunnable.addEmailListener(new EmailEventInterface() {

									@Override
									public void onEmailSent(EmailSendType wasSent, Person thisPerson, String message) {
										ShowNotification notification = new ShowNotification();
										notification.setWasSent(wasSent);
										new Handler(Looper.getMainLooper()).post(notification);
									}
								});

						Thread emailThread = new Thread(emailRunnable);
						emailThread.start();
					}
				});

		return view;
	}

	/**
	 * Inner, non-static class, so getActivity() in run() asks the fragment that created it;
	 * setWasSent must be called before it is posted.
	 */
	public class ShowNotification implements Runnable {

		/**
		 * Set on the sending thread before posting and read on the main thread in run().
		 */
		private EmailSendType wasSent;

		public void setWasSent(EmailSendType wasSent) {
			this.wasSent = wasSent;
		}

		@Override
		public void run() {
			// The screen was left before the send ended: no one to tell.
			if (getActivity() == null) return;

			// Each listed outcome maps to its own long Toast; for example, INVALIDEMAIL shows
			// emailerror3 and EMAILSENT shows emailsuccess2.
			switch (wasSent) {

				case FROMEMPTY:
					Toast.makeText(getActivity(), R.string.emailerror1, Toast.LENGTH_LONG).show();
					break;
				case TOEMPTY:
					Toast.makeText(getActivity(), R.string.emailerror2, Toast.LENGTH_LONG).show();
					break;
				case INVALIDEMAIL:
					Toast.makeText(getActivity(), R.string.emailerror3, Toast.LENGTH_LONG).show();
					break;
				case EMPTYMESSAGE:
					Toast.makeText(getActivity(), R.string.emailerror4, Toast.LENGTH_LONG).show();
					break;
				case UNSUPORTEDENCODING:
					Toast.makeText(getActivity(), R.string.emailerror5, Toast.LENGTH_LONG).show();
					break;
				case MESSAGEEXCEPTION:
					Toast.makeText(getActivity(), R.string.emailerror7, Toast.LENGTH_LONG).show();
					break;
				case EMAILSENT:
					Toast.makeText(getActivity(), R.string.emailsuccess2, Toast.LENGTH_LONG).show();
					break;
				// Any other outcome shows nothing.
				default:
					break;

			}

		}

	}

}
