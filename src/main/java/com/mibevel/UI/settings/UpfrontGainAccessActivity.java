/*
 * Shows a creator's paywall: it loads the creator's hero image and first package from the server,
 * then either builds an icon grid with purchase buttons or, for a user who already holds a
 * membership for that creator, shows a cancel button. For non-members, the package callback then
 * starts Google Play in-app billing through IabHelper and queries the package's SKUs. Purchase
 * results come back through onActivityResult into the purchase listener, which reports the
 * purchase to the server. A confirmed purchase or a cancellation ends in doRelogin, which
 * refetches the user and returns to the dashboard. The fields nPackage, creator, membership and
 * mHelper are shared by these asynchronous callbacks, and startStore is only reached from the
 * package callback.
 */
package com.mibevel.UI.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.trivialdrive.util.IabHelper;
import com.android.trivialdrive.util.IabResult;
import com.android.trivialdrive.util.Inventory;
import com.android.trivialdrive.util.Purchase;
import com.android.vending.billing.IInAppBillingService;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mibevel.Constants;
import com.mibevel.R;
import com.mibevel.UI.dashboard.UpfrontDashboardActivity;
import com.mibevel.core.UpfrontAPIBuilder;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.core.UpfrontBaseActivity;
import com.mibevel.data.UPCreator;
import com.mibevel.data.UPMembership;
import com.mibevel.data.UPPackage;
import com.mibevel.data.UPUser;
import com.mibevel.global.UpfrontTopNav;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpfrontGainAccessActivity extends UpfrontBaseActivity {
	private ImageView imageView;
	private TableLayout iconTable;
	private TextView textTitle1;
	private TextView textTitle2;
	private FrameLayout loadingScreen;
	private LinearLayout bottomButtons;
	private AQuery aq;
	/**
	 * First entry of the server's packages array, set in the package callback and read by the
	 * purchase buttons and by store setup.
	 */
	private UPPackage nPackage;
	private UPCreator creator;
	/**
	 * This user's membership for the creator, looked up by creator id; null selects the paywall
	 * layout, non-null selects the cancel layout.
	 */
	private UPMembership membership;
	private Button clickButton;
	private Button buyButton;
	private Button buttonCancel;
	/**
	 * Listener fields filled during startStore; mPurchaseFinishedListener must exist before
	 * purchasePackage hands it to the helper.
	 */
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener;
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;
	private ServiceConnection mServiceConn;
	private IInAppBillingService mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gain_access);
		// The creator id from the intent drives the membership lookup, the creator lookup and
		// every server request made here.
		final String creatorId = getIntent().getStringExtra("CREATOR_ID");
		membership = null;
		try {
			// A JSONException from the lookup is swallowed, leaving membership null, so the user
			// is then treated as a non-member.
			membership = (UPMembership) UpfrontAppController.getInstance().currentUser.memberships.get(creatorId);
		} catch (JSONException e1) {
		}
		creator = UpfrontAppController.getInstance().getCreatorById(creatorId);
		imageView = (ImageView) findViewById(R.id.imageView);
		textTitle1 = (TextView) findViewById(R.id.textTitle1);
		textTitle2 = (TextView) findViewById(R.id.textTitle2);
		loadingScreen = (FrameLayout) findViewById(R.id.loadingScreen);
		iconTable = (TableLayout) findViewById(R.id.iconTable);
		bottomButtons = (LinearLayout) findViewById(R.id.bottomButtons);

		aq = new AQuery(this);
		(aq.id(R.id.imageView).progress(R.id.progressBar)).image(creator.heroImage, true, true, 0, 0, null, 0);

		Bundle map = new Bundle();
		map.putString("creatorid", creatorId);
		aq.ajax(UpfrontAPIBuilder.APIForGetPackages(map), JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					try {
						JSONArray packages = json.getJSONArray("packages");
						// Only the first package in the response is used; any others are ignored.
						nPackage = new UPPackage(packages.getJSONObject(0));
						textTitle1.setText(nPackage.title);
						textTitle2.setText(nPackage.text);

						// Members get only the titles; returning here also skips startStore, so no
						// billing helper is created for them.
						if (membership != null) {
							loadingScreen.setVisibility(View.GONE);
							return;
						} else {
							TableRow tr = new TableRow(UpfrontGainAccessActivity.this);
							// The first row gets right padding of 20; rows started later in the
							// loop use 0.
							tr.setPadding(0, 20, 20, 0);

							// Rows are split only when j reaches 2, so the first row holds icons 0
							// to 2 and every later icon goes into one second row: with 5 icons the
							// rows hold 0-2 and 3-4, with 7 icons 0-2 and 3-6.
							for (int j = 0; j < nPackage.icons.length(); j++) {
								LinearLayout fr = new LinearLayout(UpfrontGainAccessActivity.this);
								fr.setOrientation(LinearLayout.VERTICAL);
								TextView tIcon = new TextView(UpfrontGainAccessActivity.this);
								tIcon.setText(nPackage.icons.getString(j));
								// Icon colour is the theme base colour outside the Upfront app and
								// the creator's colorBase inside it; a white theme then overrides
								// either with the highlight colour.
								if (!Constants.IS_UPFRONT_APP) {
									tIcon.setTextColor(UpfrontAppController.getInstance().theme.baseColor);
								} else {
									tIcon.setTextColor(Color.parseColor(creator.colorBase));
								}
								
								if (UpfrontAppController.getInstance().theme.isWhite) {
									tIcon.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);
								}

								// The "?" entry keeps the default font, while any other icon
								// string is drawn with fontUpfront.
								if (!nPackage.icons.getString(j).equals("?")) {
									tIcon.setTypeface(UpfrontAppController.getInstance().fontUpfront);
								}
								tIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
								tIcon.setGravity(Gravity.CENTER_HORIZONTAL);
								// setHeight takes pixels here, not sp.
								tIcon.setHeight(30);
								fr.addView(tIcon);

								TextView tText = new TextView(UpfrontGainAccessActivity.this);
								tText.setText(nPackage.iconTitles.getString(j));
								// The caption copies the icon's final colour, so both follow the
								// same theme override.
								tText.setTextColor(tIcon.getCurrentTextColor());
								tText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
								tText.setGravity(Gravity.CENTER_HORIZONTAL);
								fr.addView(tText);

								tr.addView(fr);
								if (j == 2) {
									iconTable.addView(tr);
									tr = new TableRow(UpfrontGainAccessActivity.this);
									tr.setPadding(0, 20, 0, 0);
								}

							}
							iconTable.addView(tr);
							iconTable.setBackgroundColor(Color.WHITE);

							// The first button shows priceDisplay and buys androidIAPId; its label
							// comes from the package data, not from the store query.
							Button payment1 = new Button(UpfrontGainAccessActivity.this);
							payment1.setText(nPackage.priceDisplay);
							payment1.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);

							payment1.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);
							payment1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
							payment1.setOnClickListener(new OnClickListener() {
								public void onClick(View arg0) {
									purchasePackage(nPackage.androidIAPId);
								}
							});

							// A white theme swaps the button's colours: highlight background with
							// base-colour text.
							if (UpfrontAppController.getInstance().theme.isWhite) {
								payment1.setBackgroundColor(UpfrontAppController.getInstance().theme.highlightColor);
								payment1.setTextColor(UpfrontAppController.getInstance().theme.baseColor);
							}

							bottomButtons.addView(payment1);

							// A second button for the annual SKU appears only when hasAnnual is
							// set; its left margin of 130 px separates it from the first.
							if (nPackage.hasAnnual) {
								Button payment2 = new Button(UpfrontGainAccessActivity.this);
								payment2.setText(nPackage.priceAnnualDisplay);
								payment2.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);

								payment2.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);
								payment2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
								payment2.setOnClickListener(new OnClickListener() {
									public void onClick(View arg0) {
										purchasePackage(nPackage.androidAnnualIAPId);
									}
								});

								if (UpfrontAppController.getInstance().theme.isWhite) {
									payment2.setBackgroundColor(UpfrontAppController.getInstance().theme.highlightColor);
									payment2.setTextColor(UpfrontAppController.getInstance().theme.baseColor);
								}
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								params.setMargins(130, 0, 0, 0);
								payment2.setLayoutParams(params);

								bottomButtons.addView(payment2);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				// startStore also runs when the JSON is null or fails to parse, but not when the
				// device brand, lowercased, is "generic".
				if (!"generic".equals(Build.BRAND.toLowerCase())) {
					startStore();
				}
				// startStore has already shown the loading screen again; it hides once billing
				// setup finishes, so this line only covers the other paths.
				loadingScreen.setVisibility(View.GONE);
			}
		});
		
		// Title backgrounds follow the same colour rules as the icons: theme colours outside the
		// Upfront app, the creator's colour inside it.
		if (!Constants.IS_UPFRONT_APP) {
			textTitle1.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);
			textTitle2.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);

			if (UpfrontAppController.getInstance().theme.isWhite) {
				textTitle1.setBackgroundColor(UpfrontAppController.getInstance().theme.highlightColor);
				textTitle2.setBackgroundColor(UpfrontAppController.getInstance().theme.highlightColor);
			}
		} else {
			textTitle1.setBackgroundColor(Color.parseColor(creator.colorBase));
			textTitle2.setBackgroundColor(Color.parseColor(creator.colorBase));			
		}
		
		UpfrontTopNav navFragment = (UpfrontTopNav) getFragmentManager().findFragmentById(R.id.fragmentTopNav);
		// Tints the top navigation fragment from the layout to match this creator.
		navFragment.colorizeWithCreator(creator);

		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		// Members see only the cancel button; non-members see the purchase buttons, and for them a
		// "Paywall View" event is tracked, with any tracking exception ignored.
		if (membership != null) {
			buttonCancel.setVisibility(View.VISIBLE);
			bottomButtons.setVisibility(View.GONE);
		} else {
			buttonCancel.setVisibility(View.GONE);
			bottomButtons.setVisibility(View.VISIBLE);
			try {
				JSONObject xTrackingObject = new JSONObject();
				UpfrontAppController.getInstance().trackUserEvent("Paywall View", xTrackingObject);
			} catch (Exception e) {
			}

		}
		// For iOS purchases the flow shows a note and stops. For Android purchases it shows a note
		// and cancels once OK is tapped. Any other purchase location cancels at once, and "KEEP
		// MEMBERSHIP" does nothing.
		buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				new AlertDialog.Builder(UpfrontGainAccessActivity.this)
						.setTitle("Confirm Cancellation")
						.setMessage(
								"Are you sure you want to cancel your ALL ACCESS membership? You will no longer receive premium content and personal messages")
						.setPositiveButton("CANCEL MEMBERSHIP", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								if (membership.purchasedLocation.equals("ios")) {
									new AlertDialog.Builder(UpfrontGainAccessActivity.this).setTitle("iOS Cancellation")
											.setMessage("NOTE: This was an iOS purchase, you will need to cancel your subscription through iTunes.")
											.setPositiveButton("OK", null).setIcon(android.R.drawable.ic_dialog_alert)
											.show();
								} else if (membership.purchasedLocation.equals("android")) {
									new AlertDialog.Builder(UpfrontGainAccessActivity.this)
											.setTitle("Google Play Cancellation")
											.setMessage("NOTE: you will need to cancel your subscription through Google Play as well.")
											.setPositiveButton("OK", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													continueToCancel();
												}
											}).setIcon(android.R.drawable.ic_dialog_alert).show();
								} else {
									continueToCancel();
								}
							}
						}).setNegativeButton("KEEP MEMBERSHIP", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();

			}
		});
	}
	
	/**
	 * Tracks "Unsubscribed", posts the cancel request for this creator, then calls doRelogin
	 * whatever the response or status was.
	 */
	private void continueToCancel() {
		try {
			JSONObject xTrackingObject = new JSONObject();
			UpfrontAppController.getInstance().trackUserEvent("Unsubscribed", xTrackingObject);
		} catch (Exception e) {
		}
		Bundle map = new Bundle();
		map.putString("creatorid", creator.creatorId);
		aq.ajax(UpfrontAPIBuilder.APIForCancelMembership(map), JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				doRelogin();
			}
		});
	}

	/**
	 * The purchase flow launched with request code 10001 returns here; handleActivityResult lets
	 * IabHelper pass the result on to mPurchaseFinishedListener.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("onActivityResult(" + requestCode + "," + resultCode + "," + data);

		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			System.out.println("onActivityResult handled by IABUtil.");
		}
	}

	IabHelper mHelper;

	/**
	 * Shows the loading screen, builds the helper with the controller's sGK value and starts setup
	 * asynchronously; the purchase listener is assigned right after startSetup returns.
	 */
	private void startStore() {
		loadingScreen.setVisibility(View.VISIBLE);
		mHelper = new IabHelper(UpfrontGainAccessActivity.this, UpfrontAppController.getInstance().sGK);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// On failed setup an alert is shown, and pressing OK closes the activity.
				if (!result.isSuccess()) {
					System.out.println("Problem setting up In-app Billing: " + result);
					loadingScreen.setVisibility(View.GONE);
					new AlertDialog.Builder(UpfrontGainAccessActivity.this)
							.setTitle("Google Play Store")
							.setMessage("Unable to load teh Google Play Store, please try again.")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									finish();
								}
							}).show();
				} else {
					System.out.println("Hooray, IAB is fully set up!: " + result);

					// The SKU list holds androidIAPId, plus androidAnnualIAPId when the package
					// offers an annual option.
					List<String> additionalSkuList = new ArrayList<String>();
					additionalSkuList.add(nPackage.androidIAPId);

					if (nPackage.hasAnnual) {
						additionalSkuList.add(nPackage.androidAnnualIAPId);
					}

					// The inventory result is only logged; nothing on screen is updated from it.
					mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							if (result.isFailure()) {
								// Handle failure
								System.out.println("isFailure " + result.toString());
							} else {
								if (inventory.getSkuDetails(nPackage.androidIAPId) != null) {
									System.out.println(inventory.getSkuDetails(nPackage.androidIAPId).toString());
								}

								if (nPackage.hasAnnual) {
									if (inventory.getSkuDetails(nPackage.androidAnnualIAPId) != null) {
										System.out.println(inventory.getSkuDetails(nPackage.androidAnnualIAPId)
												.toString());
									}
								}
							}
						}
					};

					// The loading screen hides right after the query is queued, without waiting
					// for the query to finish.
					mHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
					loadingScreen.setVisibility(View.GONE);
				}
			}
		});

		mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				System.out.println("BACK FROM PURCHSE");
				if (result.isFailure()) {
					System.out.println("Error purchasing: " + result);

					System.out.println(result.toString());
					System.out.println("Reposne" + result.getResponse());

				} else {
					// On success this tracks "Subscribed" and posts the purchase's original JSON
					// and SKU to the save endpoint, keyed as "creatorId" rather than the
					// "creatorid" used by the other requests.
					JSONObject xTrackingObject = new JSONObject();
					UpfrontAppController.getInstance().trackUserEvent("Subscribed", xTrackingObject);
					Bundle map = new Bundle();
					map.putString("creatorId", creator.creatorId);
					map.putString("iabResponse", purchase.getOriginalJson().toString());
					map.putString("iabPackage", purchase.getSku().toString());

					aq.ajax(UpfrontAPIBuilder.APIForSaveIAB(map), JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json, AjaxStatus status) {
							// The relogin only happens when the save request returns a JSON body;
							// an empty response leaves the screen as it is.
							if (json != null) {
								try {
									doRelogin();
								} catch (Exception e) {
								}
							}
						}
					});
				}
			}
		};
	}

	/**
	 * Shows the loading screen and refetches the user. When status is "1", the response replaces
	 * currentUser and the dashboard opens with CLEAR_TOP and a slide-in animation. The loading
	 * screen is hidden afterwards in every case.
	 */
	private void doRelogin() {
		loadingScreen.setVisibility(View.VISIBLE);
		Bundle map = new Bundle();
		map.putString("creatorid", creator.creatorId);
		aq.ajax(UpfrontAPIBuilder.APIForGetUser(map), JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					if (json != null && json.getString("status").equals("1")) {
						UpfrontAppController.getInstance().currentUser = new UPUser(json);
					
						Intent intent = new Intent(UpfrontGainAccessActivity.this, UpfrontDashboardActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);					
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				loadingScreen.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Starts a subscription purchase for the chosen SKU with request code 10001, the same code
	 * that onActivityResult receives, and a fixed developer payload string.
	 */
	private void purchasePackage(String pickedPackage) {
		System.out.println("PICKED PAGCKAGE" + pickedPackage.toString());
		mHelper.launchSubscriptionPurchaseFlow(UpfrontGainAccessActivity.this, pickedPackage.toString(), 10001,
				mPurchaseFinishedListener, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
	}

	/**
	 * Disposes the billing helper if one was created, then clears the reference.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}
}
