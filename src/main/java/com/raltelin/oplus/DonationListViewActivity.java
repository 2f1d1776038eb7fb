/*
 * Lists the user's blood requests or donations, or search results, fetched from a server. onCreate
 * reads the phone number and blood type from USER_INFO and the province, region, path and
 * destination extras, then calls fetchData. fetchData shows a spinner and runs a RequestFetcher on
 * a new thread. That thread reads this activity's fields and loadHashSalt, and UiResultPoster
 * returns the reply to showResults on the UI thread. showResults parses a JSON array into parallel
 * lists, builds a DonationAdapter and opens RequestDetailsActivity for a tapped row; a null reply
 * shows a retry dialog.
 */
package com.raltelin.oplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import info.hoang8f.android.segmented.SegmentedGroup;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.util.ArrayList;

import javax.crypto.Cipher;

public class DonationListViewActivity extends Activity {
	/**
	 * Created for each fetch in fetchData and cancelled in showResults; RequestFetcher also
	 * cancels it on failure.
	 */
	ProgressDialog progressDialog;
	/**
	 * Nine parallel lists: index i in each holds one field of the i-th JSON entry, so they are
	 * cleared and filled together.
	 */
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<String> hospitals = new ArrayList<String>();
	private ArrayList<String> fileNumbers = new ArrayList<String>();
	private ArrayList<String> ids = new ArrayList<String>();
	private ArrayList<String> statuses = new ArrayList<String>();
	private ArrayList<String> bloodTypes = new ArrayList<String>();
	private ArrayList<String> donators = new ArrayList<String>();
	private ArrayList<String> provinces = new ArrayList<String>();
	private ArrayList<String> regions = new ArrayList<String>();

	/**
	 * Package-visible because RequestFetcher reads them on its background thread to build the POST
	 * body.
	 */
	String province = null, region = null, phoneNumber = null;
	private String userBloodType = null;
	/**
	 * requestUrl is the last URL fetched, reused by the retry dialog and the update menu item.
	 */
	private String requestUrl = null, destination = null;
	/**
	 * Sent as the destination parameter: Search when launched with that destination, otherwise
	 * requests or donations from the toggle.
	 */
	String listType = "requests";
	private DonationAdapter adapter = null;
	private SegmentedGroup segmentedGroup = null;
	public String hashSalt = null;


	/**
	 * Runs on the fetcher's thread. It reads the plain hash_salt first, then decrypts encrypted_s;
	 * a non-empty result replaces it and is also stored in UserSession. A null result re-reads the
	 * plain value, and an empty result keeps it.
	 */
	String loadHashSalt(Activity activity) {
		SharedPreferences userInfoPreferences = activity
				.getSharedPreferences("USER_INFO", MODE_PRIVATE);
		hashSalt = userInfoPreferences.getString("hash_salt", "");
		byte[] encryptedSaltBytes = Base64.decode(
				userInfoPreferences.getString("encrypted_s", ""),
				Base64.DEFAULT);
		AesCipher cipher = new AesCipher();
		byte[] saltBytes = cipher.cipher(encryptedSaltBytes, Cipher.DECRYPT_MODE);
		if (saltBytes != null) {
			String tmp = new String(saltBytes);
			if (tmp.length() > 0) {
				UserSession.getInstance().hashSalt = tmp;
				hashSalt = UserSession.getInstance().hashSalt;
			}
		} else {
			hashSalt = userInfoPreferences.getString("hash_salt", "");
		}

		return hashSalt;
	}

	private void fetchData(String url) {
		SharedPreferences userInfoPreferences = getSharedPreferences(
				"USER_INFO",
				MODE_PRIVATE);
		// This local shadows the field, so each fetch passes the fetcher the blood type as
		// currently stored.
		String userBloodType = userInfoPreferences.getString(
				"USER_BLOOD_TYPE",
				"");

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("جاري التحميل ...");
		// Not cancelable, so the spinner stays up until showResults or the fetcher closes it.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		// Network work runs off the UI thread; the result comes back through runOnUiThread to
		// showResults.
		new Thread(new RequestFetcher(this, userBloodType, url)).start();

	}

	void showResults(StringBuilder response) {

		// Closes the spinner first, on both the success and the failure paths.
		progressDialog.cancel();

		JSONParser jsonReader = new JSONParser();

		if (response != null) {
			try {
				// All lists are cleared first, so a refetch replaces the rows instead of appending
				// to them.
				names.clear();
				hospitals.clear();
				fileNumbers.clear();
				ids.clear();
				bloodTypes.clear();
				statuses.clear();
				donators.clear();
				provinces.clear();
				regions.clear();

				// A top-level JSON array of objects is expected; any other shape throws
				// ClassCastException, which the catch below turns into the retry dialog.
				JSONArray decodedResponse = (JSONArray) jsonReader
						.parse(response.toString());

				for (int i = 0; i < decodedResponse.size(); i++) {
					JSONObject entity = (JSONObject) decodedResponse
							.get(i);

					// Each field is cast to String; a missing key gives null, which is still added
					// so that the lists stay aligned.
					String id = (String) entity.get("id");
					String name = (String) entity.get("name");
					String hospital = (String) entity.get("hospital");
					String fileNumber = (String) entity.get("file_number");

					String bloodType = (String) entity
							.get("bloodType");
					String status = (String) entity.get("status");
					String donator = (String) entity.get("donator");

					String province = (String) entity.get("province");
					String region = (String) entity.get("region");

					names.add(name);
					hospitals.add(hospital);
					fileNumbers.add(fileNumber);
					ids.add(id);
					bloodTypes.add(bloodType);
					statuses.add(status);
					donators.add(donator);
					provinces.add(province);
					regions.add(region);

				}

				// toArray copies the lists into new arrays, and an empty JSON array gives empty
				// arrays and an empty list.
				String[] namesArray = names.toArray(new String[names.size()]);
				String[] hospitalsArray = hospitals.toArray(new String[hospitals
						.size()]);
				String[] fileNumbersArray = fileNumbers.toArray(new String[fileNumbers
						.size()]);

				String[] idsArray = ids.toArray(new String[ids.size()]);

				String[] bloodTypesArray = bloodTypes.toArray(new String[bloodTypes
						.size()]);
				String[] statusesArray = statuses.toArray(new String[statuses
						.size()]);
				String[] donatorsArray = donators.toArray(new String[donators
						.size()]);
				String[] provincesArray = provinces.toArray(new String[provinces.size()]);
				String[] regionsArray = regions.toArray(new String[regions.size()]);

				// The previous adapter's three receivers are unregistered before it is replaced,
				// so receivers of replaced adapters do not stay registered.
				if (adapter != null) {
					unregisterReceiver(adapter.donationResponseReceiver);
					unregisterReceiver(adapter.completeResponseReceiver);
					unregisterReceiver(adapter.updateReceiver);
				}
				// province and region here are the activity fields, not the loop locals of the
				// same name, which went out of scope with the loop.
				adapter = new DonationAdapter(
						DonationListViewActivity.this,
						namesArray, hospitalsArray, fileNumbersArray,
						bloodTypesArray, statusesArray, donatorsArray,
						idsArray, provincesArray, regionsArray, userBloodType, phoneNumber,
						province, region, listType);

				ListView donationListView = (ListView) findViewById(R.id.donationListView);
				donationListView.setAdapter(adapter);
				donationListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> a,
													View v, int position,
													long id) {
								Intent requestDetailsIntent = new Intent(
										DonationListViewActivity.this,
										RequestDetailsActivity.class);

								// Row fields are read from the adapter's arrays by position, while
								// the id comes from the idsArray this listener captured.
								requestDetailsIntent.putExtra("province",
										adapter.provinces[position]);
								requestDetailsIntent.putExtra("region",
										adapter.regions[position]);

								requestDetailsIntent.putExtra("phone_number",
										phoneNumber);
								requestDetailsIntent.putExtra("file_number",
										adapter.fileNumbers[position]);
								requestDetailsIntent.putExtra("hospital",
										adapter.hospitals[position]);
								requestDetailsIntent.putExtra("name",
										adapter.names[position]);
								requestDetailsIntent.putExtra("bloodType",
										adapter.bloodTypes[position]);
								requestDetailsIntent.putExtra("status",
										adapter.statuses[position]);
								requestDetailsIntent.putExtra("donator",
										adapter.donators[position]);
								requestDetailsIntent.putExtra(
										"user_blood_type", userBloodType);
								requestDetailsIntent.putExtra("id", idsArray[position]);
								requestDetailsIntent.putExtra("position",
										position);

								startActivity(requestDetailsIntent);
							}
						});
			} catch (Exception e1) {
				e1.printStackTrace();
				// An unreadable reply gets the same retry dialog as a failed fetch.
				showResults(null);
			}

		} else {
			// A null reply comes from a failed fetch or from the parse catch above.
			Log.d("AppLog", "Null StringBuilder");
			AlertDialog.Builder builder = new AlertDialog.Builder(
					DonationListViewActivity.this);
			builder.setTitle("خطأ ... الرجاء المحاولة مرة أخرى");

			builder.setPositiveButton("إعادة التحميل",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int id) {
							// Retries with requestUrl as it stands now, which is the last URL set
							// by the toggle or the launch.
							fetchData(requestUrl);
							dialog.cancel();
						}

					});

			builder.setNegativeButton("موافق",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int id) {
							dialog.cancel();
						}
					});
			builder.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.donation_listviews_layout);
	
		AdView adView;

		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/Dubai-Regular.ttf");

		segmentedGroup = (SegmentedGroup) findViewById(R.id.activitiesSegmentedControlTwo);

		final RadioButton requestsRadioButton = (RadioButton) findViewById(R.id.myRequestsRadioButton);
		final RadioButton donationsRadioButton = (RadioButton) findViewById(R.id.myDonationsRadioButton);

		requestsRadioButton.setTypeface(tf);

		donationsRadioButton.setTypeface(tf);

		requestsRadioButton.setBackgroundResource(R.drawable.rectangle_2);
		requestsRadioButton.setTextColor(Color.BLACK);
		requestsRadioButton.setChecked(true);

		donationsRadioButton.setBackgroundColor(Color.TRANSPARENT);

		donationsRadioButton.setBackgroundResource(R.drawable.rectangle_3);
		donationsRadioButton.setTextColor(Color.WHITE);

		requestsRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// listType is set before fetching because the fetcher sends it as the destination
				// parameter.
				listType = "requests";
				requestUrl = "https://host-one.example/api/myRequests.php";

				fetchData(requestUrl);

				
				requestsRadioButton
						.setBackgroundResource(R.drawable.rectangle_2);
				requestsRadioButton.setTextColor(Color.BLACK);

				donationsRadioButton
						.setBackgroundResource(R.drawable.rectangle_3);
				donationsRadioButton.setTextColor(Color.WHITE);

			}
		});

		donationsRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listType = "donations";
				// The same path as the requests URL on a different host, with donations sent as
				// the destination.
				requestUrl = "https://host-two.example/api/myRequests.php";

				fetchData(requestUrl);

				requestsRadioButton
						.setBackgroundResource(R.drawable.rectangle_3);
				requestsRadioButton.setTextColor(Color.WHITE);

				donationsRadioButton
						.setBackgroundResource(R.drawable.rectangle_2);
				donationsRadioButton.setTextColor(Color.BLACK);

			}
		});

		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest);
		SharedPreferences userInfoPreferences = getSharedPreferences(
				"USER_INFO", MODE_PRIVATE);

		// The plain phone number stays in this field; the decrypted copy below only goes to
		// UserSession.
		phoneNumber = userInfoPreferences.getString("phone_number", "");
		userBloodType = userInfoPreferences.getString("USER_BLOOD_TYPE", "");
		try {
			byte[] encryptedPhoneNumberBytes = Base64.decode(
					userInfoPreferences.getString("encrypted_phone_number",
							""), Base64.DEFAULT);
			AesCipher cipher = new AesCipher();
			byte[] phoneNumberBytes = cipher.cipher(encryptedPhoneNumberBytes,
					Cipher.DECRYPT_MODE);
			// A null or empty decryption result falls back to the plain number in UserSession, and
			// an exception leaves UserSession unchanged.
			if (phoneNumberBytes != null) {
				String tmp = new String(phoneNumberBytes);
				if (tmp.length() > 0) {
					UserSession.getInstance().phoneNumber = tmp;
				} else {
					UserSession.getInstance().phoneNumber = phoneNumber;
				}
			} else {
				UserSession.getInstance().phoneNumber = phoneNumber;
			}
		} catch (Exception e1) {

			e1.printStackTrace();
		}
		province = getIntent().getStringExtra("province");
		region = getIntent().getStringExtra("region");
		// requestUrl for the first fetch comes from the launcher's path extra.
		requestUrl = getIntent().getStringExtra("path");
		destination = getIntent().getStringExtra("destination");
		// Search mode hides the requests/donations toggle and sends Search as the destination.
		if (destination.equals("Search")) {
			listType = destination;
			segmentedGroup.setVisibility(View.GONE);
		}

		fetchData(requestUrl);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.donation_listview_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		try {
			// Wrapped because adapter is still null if no fetch was ever parsed, and unregistering
			// can throw; either failure is only logged.
			unregisterReceiver(adapter.donationResponseReceiver);
			unregisterReceiver(adapter.completeResponseReceiver);
			unregisterReceiver(adapter.updateReceiver);

		} catch (Exception e1) {

			e1.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The update menu item refetches the current requestUrl.
		if (id == R.id.updateMenuItem) {
			fetchData(requestUrl);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
