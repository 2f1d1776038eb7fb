/*
 * Main menu screen. onCreate starts Firebase token retrieval, whose callback saves the token and
 * app version and registers the device. It then asks BloodRequestSender for a key, puts the phone
 * number into UserSession, fetches campaigns and user info, and wires the menu buttons.
 * connectivityReceiver disables or re-enables five buttons as the network drops or returns, and
 * refetches campaigns on reconnect. The campaign and donation buttons run a two-step
 * province-then-region dialog through the shared selected* fields before starting the next
 * activity. The profile, activity and logout buttons treat an empty BloodRequestSender phone
 * number as not logged in.
 */
package com.raltelin.oplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;

import javax.crypto.Cipher;


public class MainActivity extends Activity {
	/**
	 * Row index into regionsByProvince set in the first dialog step; it starts at 0 and is not
	 * reset, so pressing OK with nothing picked reuses the last choice or the first province.
	 */
	private int selectedProvinceIndex = 0;
	/**
	 * Stays null until a region is tapped, and is sent as the "region" extra.
	 */
	private String selectedRegion = null;
	/**
	 * Stays null until a province is tapped, and is sent as the "province" extra.
	 */
	private String selectedProvince = null;
	/**
	 * Row i holds the region names for entry i of the 13-entry provinces arrays in the dialogs, so
	 * the row order must match those arrays.
	 */
	CharSequence[][] regionsByProvince = new RegionData().placeNameChars;
	/**
	 * Created and registered in onCreate, and unregistered in onDestroy.
	 */
	BroadcastReceiver connectivityReceiver;

	/**
	 * Holds the latest EXTRA_NO_CONNECTIVITY value received by connectivityReceiver.
	 */
	private boolean offline;

	/**
	 * Called from the Firebase token callback. It stores the token and version info in USER_INFO,
	 * resolves the phone number into UserSession, and then registers the device with the backend.
	 */
	private void registerDevice(String refreshedToken) {
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("USER_INFO",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		String versionName = "";
		String versionNumber = "";
		try {
			// If the package lookup throws, both version strings stay empty and registration still
			// goes ahead.
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
			versionNumber = Integer.toString(pInfo.versionCode);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		editor.putString("device_token", refreshedToken);
		editor.putString("versionNumber", versionNumber);
		editor.putString("versionName", versionName);
		// apply writes to disk in the background but updates the in-memory preferences at once, so
		// the reads below see the same object's values.
		editor.apply();

		String phoneNumber = sharedPref.getString("phone_number", "");
		String encryptedPhoneString = sharedPref.getString("encrypted_phone_number", "");
		// The stored number is Base64 text of the ciphertext, so it is decoded to raw bytes before
		// AesCipher decrypts it.
		byte[] encryptedPhoneBytes = Base64.decode(encryptedPhoneString, Base64.DEFAULT);
		AesCipher cipher = new AesCipher();
		byte[] decryptedPhoneBytes = cipher.cipher(encryptedPhoneBytes, Cipher.DECRYPT_MODE);
		// prefer the decrypted phone number, fall back to the plain one
		if (decryptedPhoneBytes != null && new String(decryptedPhoneBytes).length()>0){
			UserSession.getInstance().phoneNumber = new String(decryptedPhoneBytes);
		}else UserSession.getInstance().phoneNumber = phoneNumber;

		// Server registration with the stored key runs only when a plain phone number is saved.
		// The BloodRequestSender registration below always runs, even with an empty number.
		if (phoneNumber.length() > 0)
			DeviceRegistrar.registerDevice(getApplicationContext(), refreshedToken, versionNumber, versionName,
						UserSession.getInstance().phoneNumber, UserSession.getInstance().key);

		new BloodRequestSender().registerDevice(MainActivity.this,refreshedToken,versionNumber, UserSession.getInstance().phoneNumber,versionName );

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final SharedPreferences sharedPref = getSharedPreferences("USER_INFO",
				Context.MODE_PRIVATE);
		// Captured once in a final local, so the campaign fetches in this method and in
		// connectivityReceiver keep using this value even if the stored number changes later.
		final String savedPhoneNumber = sharedPref.getString("phone_number", "");
		
		// Initializes Firebase before the instance-ID lookup below uses it.
		FirebaseApp.initializeApp(this);
		// Asynchronous, so registerDevice runs only when the task completes, usually after the
		// rest of onCreate has finished.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(Task<InstanceIdResult> task) {
				if (!task.isSuccessful()) {
					Log.w("TokenLog", "getInstanceId failed", task.getException());
					return;
				}
				// The NullPointerException catch covers a missing result or token, and in that
				// case registerDevice is skipped.
				try {
					String refreshedToken = task.getResult().getToken();
					registerDevice(refreshedToken);
					Log.d("TokenLog", "device token received");
				}catch (NullPointerException ex){
					ex.printStackTrace();
				}
			}
		});

		// The nested media folder is created only when the external storage root exists and the
		// folder is not already a directory. The mkdirs result is not checked.
		File f = Environment.getExternalStorageDirectory();
		if(f.exists()){
			f = new File(f , "/OPlus/Media/OPlus/");
			if(!f.isDirectory()) {
				f.mkdirs();
			}
		}

		new BloodRequestSender().sendKeyRequest(MainActivity.this);
		// Used further down to register connectivityReceiver.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

		// Repeats the decryption done in registerDevice, so UserSession holds a phone number
		// before the token callback arrives.
		String encryptedPhoneString = sharedPref.getString("encrypted_phone_number", "");
		byte[] encryptedPhoneBytes = Base64.decode(encryptedPhoneString, Base64.DEFAULT);
		AesCipher cipher = new AesCipher();
		byte[] decryptedPhoneBytes = cipher.cipher(encryptedPhoneBytes, Cipher.DECRYPT_MODE);
		if (decryptedPhoneBytes != null && new String(decryptedPhoneBytes).length()>0)
			UserSession.getInstance().phoneNumber = new String(decryptedPhoneBytes);
		else UserSession.getInstance().phoneNumber = savedPhoneNumber;
		// Receives the plain saved number, not the decrypted one put into UserSession above.
		new BloodRequestSender().fetchCampaignList(MainActivity.this, savedPhoneNumber);
		new BloodRequestSender().updateUserInfo(MainActivity.this);

		// The layout is set only here, after the network calls have started; the findViewById
		// lookups below need it.
		setContentView(R.layout.activity_main);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Dubai-Regular.ttf");
		TextView userInfoLabel = (TextView) findViewById(R.id.userInfoLabel);
		TextView donateLabel = (TextView) findViewById(R.id.donateLabel);
		TextView requestLabel = (TextView) findViewById(R.id.requestLabel);
		TextView activitiesLabel = (TextView) findViewById(R.id.activitiesLabel);
		TextView campaignsLabel = (TextView) findViewById(R.id.campaignsLabel);
		userInfoLabel.setTypeface(tf);
		donateLabel.setTypeface(tf);
		requestLabel.setTypeface(tf);
		activitiesLabel.setTypeface(tf);
		campaignsLabel.setTypeface(tf);

		final Button donateButton = (Button) findViewById(R.id.donateButton);
		final Button campainsButton = (Button) findViewById(R.id.campainsButton);
		final Button activityButton = (Button) findViewById(R.id.activityButton);
		final Button profileButton = (Button) findViewById(R.id.profileButton);
		final Button requestButton = (Button) findViewById(R.id.requestButton);
		final Button infoButton = (Button) findViewById(R.id.infoButton);
		final Button logoutButton = (Button) findViewById(R.id.logout_button);
		ImageView imageView = (ImageView) findViewById(R.id.logo_imageview);
		imageView.setImageResource(R.drawable.oplus_logo_3);
		// SRC_ATOP tints the logo drawable white while keeping its transparency.
		imageView.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);


		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// With a default of false, a broadcast that lacks the extra is treated as online.
				offline = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (offline) {
					Toast.makeText(MainActivity.this,
							"لايوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
					// An alpha of 128 makes each disabled button half transparent, and 255
					// restores it. infoButton and logoutButton are never disabled.
					donateButton.setEnabled(false);
					donateButton.getBackground().setAlpha(128);
					campainsButton.setEnabled(false);
					campainsButton.getBackground().setAlpha(128);
					activityButton.setEnabled(false);
					activityButton.getBackground().setAlpha(128);
					profileButton.setEnabled(false);
					profileButton.getBackground().setAlpha(128);
					requestButton.setEnabled(false);
					requestButton.getBackground().setAlpha(128);

				} else {
					// Each broadcast reporting connectivity refetches the campaign list with the
					// number captured at creation.
					new BloodRequestSender().fetchCampaignList(MainActivity.this, savedPhoneNumber);
					donateButton.setEnabled(true);
					donateButton.getBackground().setAlpha(255);
					campainsButton.setEnabled(true);
					campainsButton.getBackground().setAlpha(255);
					activityButton.setEnabled(true);
					activityButton.getBackground().setAlpha(255);
					profileButton.setEnabled(true);
					profileButton.getBackground().setAlpha(255);
					requestButton.setEnabled(true);
					requestButton.getBackground().setAlpha(255);
				}
			}
		};
		// CONNECTIVITY_ACTION is a sticky broadcast, so the receiver gets the current state soon
		// after it registers and sets the buttons at startup.
		registerReceiver(connectivityReceiver, filter);
		// change the button background color to white
		donateButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		campainsButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		activityButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		profileButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		requestButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

		logoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The confirmation appears only when a phone number is stored; otherwise the tap
				// does nothing.
				if(new BloodRequestSender().getPhoneNumber(MainActivity.this).length() > 0) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							MainActivity.this)
							.setTitle("تسجيل خروج")
							.setMessage("هل أنت متأكد من تسجيل الخروج ؟")
							.setNegativeButton("إلغاء",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									}
							)
							.setPositiveButton("تسجيل خروج",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											new BloodRequestSender().logout(MainActivity.this);
										}
									}
							).show();
					// The dialog views exist only after show(), which the builder chain has
					// already called. button1 is the positive button and button2 the negative one.
					TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
					Button btn = (Button) alertDialog.findViewById(android.R.id.button1);
					Button btn2 = (Button) alertDialog.findViewById(android.R.id.button2);
					Typeface tf = Typeface.createFromAsset(MainActivity.this.getAssets(),
							"fonts/Dubai-Regular.ttf");
					textView.setTypeface(tf);
					btn.setTypeface(tf);
					btn2.setTypeface(tf);
				}
			}
		});

		// One intent is shared by the request and profile buttons, and each click overwrites its
		// "Source" extra before starting it.
		final Intent intent = new Intent(MainActivity.this,
				PickerViewActivity.class);

		campainsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				builder.setTitle("الرجاء اختيار المنطقة");
				// 13 entries; each index selects the matching row of regionsByProvince.
				final CharSequence[] provinces = {"الرياض", "مكة المكرمة", "المدينة", "القصيم",
						"الشرقية", "عسير", "تبوك", "حائل", "الشمالية", "جازان", "نجران",
						"الباحة", "الجوف"};

				// -1 means nothing is preselected. If the user taps OK without choosing,
				// selectedProvinceIndex keeps its previous value, which is 0 on first use.
				builder.setSingleChoiceItems(provinces, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								selectedProvince = provinces[which].toString();
								selectedProvinceIndex = which;
							}
						});
				builder.setPositiveButton("موافق",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								// The same builder is reused for the second step, so its title,
								// items and OK button are replaced before it is shown again. A
								// region from an earlier search does not carry over.
								selectedRegion = null;
								// Example: if the second province was picked,
								// selectedProvinceIndex is 1, so the region list shown is
								// regionsByProvince[1].
								builder.setTitle("الرجاء اختيار المحافظة");
								builder.setSingleChoiceItems(
										regionsByProvince[selectedProvinceIndex],
										-1,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Only valid while selectedProvinceIndex still matches
												// the province chosen in the first step.
												selectedRegion = regionsByProvince[selectedProvinceIndex][which]
														.toString();
											}
										});
								builder.setPositiveButton("موافق",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
												Intent intent = new Intent(
														MainActivity.this,
														CampaignActivity.class);
												// selectedProvince and selectedRegion may still be
												// null here if the user pressed OK without picking.
												intent.putExtra("province",
														selectedProvince);
												intent.putExtra("region",
														selectedRegion);
												startActivity(intent);
											}
										});
								builder.show();
							}
						});

				builder.setNegativeButton("إلغاء",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.cancel();
							}
						});

				builder.show();
			}
		});

		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						NotAuthorizedActivity.class);
				intent.putExtra("response", "تواصل معنا عبر: \n "
						+ "https://twitter.com/example_app" + "\n\n +15550100123\n\n support@app.example");
				startActivity(intent);
			}
			});


		donateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				builder.setTitle("الرجاء اختيار المنطقة");
				// Same 13 entries, in the same order, as the campaign dialog, so indexes line up
				// with regionsByProvince.
				final CharSequence[] provinces = {"الرياض", "مكة المكرمة", "المدينة", "القصيم",
						"الشرقية", "عسير", "تبوك", "حائل", "الشمالية", "جازان", "نجران",
						"الباحة", "الجوف"};

				builder.setSingleChoiceItems(provinces, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								selectedProvince = provinces[which].toString();
								selectedProvinceIndex = which;
							}
						});
				builder.setPositiveButton("موافق",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								// Same builder reuse as in the campaign flow: the title, items and
								// OK button are replaced before the builder is shown again.
								builder.setTitle("الرجاء اختيار المحافظة");
								builder.setSingleChoiceItems(
										regionsByProvince[selectedProvinceIndex],
										-1,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Example: province index 2 and a tap on the first
												// region store regionsByProvince[2][0].
												selectedRegion = regionsByProvince[selectedProvinceIndex][which]
														.toString();
											}
										});
								builder.setPositiveButton("موافق",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
												Intent intent = new Intent(
														MainActivity.this,
														DonationListViewActivity.class);
												intent.putExtra("province",
														selectedProvince);
												intent.putExtra("region",
														selectedRegion);
												// Unlike the campaign flow, this flow also sends a
												// search endpoint and a "Search" destination along
												// with the province and region.
												intent.putExtra("path",
														"https://app.example/api/search.php");
												intent.putExtra("destination",
														"Search");
												startActivity(intent);
											}
										});
								builder.show();
							}
						});

				builder.setNegativeButton("إلغاء",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.cancel();
							}
						});

				builder.show();
			}
		});

		requestButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Marks the shared intent as a request before it opens PickerViewActivity.
				intent.putExtra("Source", "Request");
				startActivity(intent);
			}
		});

		profileButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty phone number means the user has not registered, so a prompt that leads
				// to PhoneNumberActivity is shown instead of the profile.
				if(new BloodRequestSender().getPhoneNumber(MainActivity.this).length() == 0) {
					AlertDialog.Builder alterDialog = new AlertDialog.Builder(MainActivity.this);
					alterDialog.setTitle("تسجيل دخول");
					alterDialog.setMessage("يجب عليك التسجيل لمشاهدة معلوماتك");
					alterDialog.setPositiveButton("تسجيل", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// call phone number dialog activity
							Intent intent = new Intent(MainActivity.this,
									PhoneNumberActivity.class);
							startActivity(intent);
						}
					});

					alterDialog.setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					alterDialog.show();
				}else{
					// Opens the same PickerViewActivity intent as the request button, but with
					// "Info" written over the "Source" extra.
					intent.putExtra("Source", "Info");
					startActivity(intent);
				}
			}
		});

		activityButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(new BloodRequestSender().getPhoneNumber(MainActivity.this).length() == 0) {
					AlertDialog.Builder alterDialog = new AlertDialog.Builder(MainActivity.this);
					alterDialog.setTitle("تسجيل دخول");
					alterDialog.setMessage("يجب عليك التسجيل لمشاهدة نشاطاتك");
					alterDialog.setPositiveButton("تسجيل", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// call phone number dialog activity
							Intent intent = new Intent(MainActivity.this,
									PhoneNumberActivity.class);
							startActivity(intent);
						}
					});

					alterDialog.setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					alterDialog.show();
				}else{
					// A fresh intent is used here, so the shared one is untouched. Province,
					// region and destination are sent empty, and a different endpoint lists the
					// user's own requests.
					Intent intent = new Intent(MainActivity.this,
							DonationListViewActivity.class);
					intent.putExtra("path",
							"https://backend.example/api/myRequests.php");
					intent.putExtra("province", "");
					intent.putExtra("region", "");
					intent.putExtra("destination", "");
					startActivity(intent);
				}
				}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item opens SettingsActivity, and the call still falls through to super,
		// whose result is returned.
		if (id == R.id.settingsMenuItem) {
			Intent intent = new Intent(MainActivity.this,
					SettingsActivity.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}



	@Override
	protected void onDestroy() {
		try {
			// Any failure to unregister, such as the receiver not being registered, is printed and
			// ignored, so super.onDestroy still runs.
			unregisterReceiver(connectivityReceiver);
		}catch (Exception e){e.printStackTrace();}
		super.onDestroy();
	}
}
