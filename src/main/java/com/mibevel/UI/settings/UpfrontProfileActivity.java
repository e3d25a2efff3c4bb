/*
 * Lets the signed-in user edit the profile held in UpfrontAppController's shared currentUser,
 * which onCreate copies into the form and which is only written back after the server accepts a
 * change. The birthday travels as button text: showDatePicker writes it as M/D/YYYY along with
 * mYear, mMonth and mDay, and saveData parses that text back into epoch seconds before posting
 * every field. Avatar changes go from promptToChangeAvatar to a gallery or camera activity, then
 * onActivityResult uploads the image as PNG bytes, and photoCb applies the reply. Password changes
 * post through the same user-info endpoint from their own dialog.
 */
package com.mibevel.UI.settings;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.mibevel.Constants;
import com.mibevel.R;
import com.mibevel.core.UpfrontAPIBuilder;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.core.UpfrontBaseActivity;
import com.mibevel.utils.VTUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpfrontProfileActivity extends UpfrontBaseActivity {

    private EditText inputZipcode;
    private EditText inputMobile;
    private EditText inputName;
    private EditText inputBio;
    private ImageView userImage;
    private TextView userEmail;
    private Button btnSave;
    private Switch switchGender;
    private Switch switchPublic;

    private Button btnBday;
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
     * gallery pick from a camera shot.
     */
    final private int ACTION_REQUEST_GALLERY = 1;
    final private int ACTION_REQUEST_CAMERA = 2;

    /**
     * Date the birthday picker opens on; mMonth is zero-based, as in Calendar and DatePicker, so
     * March is 2.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    // AQuery
    private AQuery aq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        aq = new AQuery(this);

        inputName = (EditText)this.findViewById(R.id.inputName);
        inputName.setText(UpfrontAppController.getInstance().currentUser.name);
        inputBio = (EditText)this.findViewById(R.id.inputBio);
        inputBio.setText(UpfrontAppController.getInstance().currentUser.bio);
        inputZipcode = (EditText)this.findViewById(R.id.inputZipcode);
        inputZipcode.setText(UpfrontAppController.getInstance().currentUser.postalCode);
        inputMobile = (EditText)this.findViewById(R.id.inputMobile);
        inputMobile.setText(UpfrontAppController.getInstance().currentUser.mobile);
        userEmail = (TextView)this.findViewById(R.id.userEmail);
        userEmail.setText(UpfrontAppController.getInstance().currentUser.email);

        userImage = (ImageView)this.findViewById(R.id.imageView);
        aq = new AQuery(this);
        // Caches the avatar in memory and on file, falls back to default_avatar, and routes the
        // result through the callback so it can be rounded.
        aq.id(R.id.imageView).image(UpfrontAppController.getInstance().currentUser.imageURL, true,  true, 0, R.drawable.default_avatar, new BitmapAjaxCallback() {

            @Override
            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                // AQuery reports network failures with codes below 200, including negative ones,
                // so these show the default avatar instead of a bitmap that may be null.
                if(status.getCode() < 200) {
                    iv.setImageResource(R.drawable.default_avatar);
                }else {
                    iv.setImageBitmap(VTUtils.getRoundedCornerBitmap(bm));
                }
            }
        });

        btnBday = (Button)this.findViewById(R.id.btnBday);

        // A birthdayInt of 0 counts as "no birthday set": the picker opens on today's date and
        // the button text stays empty. Birthdays before 1970 are negative.
        if(UpfrontAppController.getInstance().currentUser.birthdayInt == 0) {
            // Process to get Current Date
            final Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
            btnBday.setText("");
        }
        else {
            try {

                btnBday.setText(UpfrontAppController.getInstance().currentUser.birthdayFormatted);

                String birthdayFullStr = UpfrontAppController.getInstance().currentUser.birthdayFormatted;
                // birthdayFormatted is month/day/year, e.g. "3/14/1990" splits into
                // ["3","14","1990"], giving mYear 1990, mMonth 2 and mDay 14. Any failure to split
                // or parse is caught below, leaving the fields unchanged.
                String []componentsOfBirthdayStr = birthdayFullStr.split("/");

                mYear = Integer.parseInt(componentsOfBirthdayStr[2],10);
                mMonth = Integer.parseInt(componentsOfBirthdayStr[0],10) - 1;
                mDay = Integer.parseInt(componentsOfBirthdayStr[1],10);

            }catch(Exception e) {
                ;
            }

        }
        btnBday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        switchGender = (Switch)this.findViewById(R.id.switchGender);
        switchPublic = (Switch)this.findViewById(R.id.switchPublicPrivate);

        // A checked gender switch means "F"; saveData maps it back the same way, so the two places
        // must change together.
        if(UpfrontAppController.getInstance().currentUser.gender.equals("F")) {
            switchGender.setChecked(true);
        }

        // The switch is inverted relative to isPublic: checked means private, matching the "N"
        // that saveData sends.
        if(UpfrontAppController.getInstance().currentUser.isPublic == false) {
            switchPublic.setChecked(true);
        }

        btnSave = (Button)this.findViewById(R.id.btnSave);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the save callback re-enables it, so a second tap
                // cannot post the form again while a request is pending.
                btnSave.setText(getResources().getString(R.string.SAVING));
                btnSave.setEnabled(false);
                saveData();
            }
        });

        Button btnChangeAvatar = (Button) findViewById(R.id.btnChangeAvatar);
        btnChangeAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptToChangeAvatar();
            }
        });

        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptToChangeAvatar();
            }
        });

        Button btnChangePassword = (Button) findViewById(R.id.btnChangePass);
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Password dialog; the new password is sent on its own and no other profile field
                // is touched.
                AlertDialog.Builder builder = new AlertDialog.Builder(UpfrontProfileActivity.this);
                builder.setTitle(getResources().getString(R.string.Password_Length));

                // Set up the input
                final EditText input = new EditText(UpfrontProfileActivity.this);

                // Specify the type of input expected; this, for example, sets the input as a password, and will mask the text
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton(getResources().getString(R.string.CHANGE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String response = input.getText().toString();

                        // Passwords shorter than six characters are rejected locally and nothing
                        // is sent.
                        if(response.length() < 6) {
                            Toast.makeText(UpfrontProfileActivity.this, getResources().getString(R.string.Not_saved_6), Toast.LENGTH_LONG).show();
                        } else {
                            // Base64 of the platform-default bytes; DEFAULT appends a newline,
                            // e.g. "abcdef" becomes "YWJjZGVm\n".
                            response = Base64.encodeToString(response.getBytes(), Base64.DEFAULT);
                            Bundle map = new Bundle();
                            map.putString("password", response);
                            aq.ajax(UpfrontAPIBuilder.APIForPostUserInfo(map), JSONObject.class, new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject json, AjaxStatus status) {
                                    // The server signals success with status "1"; otherwise its
                                    // "msg" is shown, or a connection error when no JSON came
                                    // back.
                                    if(json != null && json.optString("status").equals("1")) {
                                        Toast.makeText(UpfrontProfileActivity.this, "Saved", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(UpfrontProfileActivity.this, json != null ? json.optString("msg") : getResources().getString(R.string.Connection_Error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

    }

    /**
     * Posts the form, then copies what was sent into currentUser once the server has stored it.
     * A failed request leaves the local model as it was.
     */
    private void saveData(){

        // Stays empty when the button text cannot be parsed, which includes the empty text shown
        // when no birthday is set.
        String bdayDate = "";
        final String bdayStr = btnBday.getText().toString();
        try{
            // Non-lenient parsing is not set, so the single-digit "3/5/1990" that showDatePicker
            // writes still parses. The date is read in the device time zone, so the result is
            // local midnight.
            SimpleDateFormat  df=new SimpleDateFormat("MM/dd/yyyy");
            // Milliseconds to seconds, e.g. "1/2/1970" in a UTC zone gives 86400000 ms, stored as
            // "86400".
            long epoch = df.parse(bdayStr).getTime() / 1000;
            bdayDate=String.valueOf(epoch);

        }catch (ParseException ex){
            ex.printStackTrace();
        }

        // Final so the callback can copy exactly what was sent into currentUser.
        final Bundle map = new Bundle();
        map.putString("birthday", bdayDate);
        map.putString("gender", switchGender.isChecked() ? "F" : "M");
        map.putString("mobile", inputMobile.getText().toString());
        map.putString("bio", inputBio.getText().toString());
        map.putString("public", switchPublic.isChecked() ? "N" : "Y");
        map.putString("zipcode", inputZipcode.getText().toString());
        map.putString("name", inputName.getText().toString());

        aq.ajax(UpfrontAPIBuilder.APIForPostUserInfo(map), JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if(json != null && json.optString("status").equals("1")) {
                    // An empty birthday means none was sent, so the stored birthday is left as it
                    // was.
                    if(!map.getString("birthday").isEmpty()) {
                        UpfrontAppController.getInstance().currentUser.birthdayFormatted = bdayStr;
                        // The server accepted the value, so the local seconds are stored as
                        // currentUser's birthdayInt, the same field onCreate tests against 0.
                        UpfrontAppController.getInstance().currentUser.birthdayInt = (int) Long.parseLong(map.getString("birthday"));
                    }
                    UpfrontAppController.getInstance().currentUser.isPublic = map.getString("public").equals("Y");
                    UpfrontAppController.getInstance().currentUser.bio = map.getString("bio");
                    UpfrontAppController.getInstance().currentUser.mobile = map.getString("mobile");
                    UpfrontAppController.getInstance().currentUser.gender = map.getString("gender");
                    UpfrontAppController.getInstance().currentUser.postalCode = map.getString("zipcode");
                    UpfrontAppController.getInstance().currentUser.name = map.getString("name");
                    Toast.makeText(UpfrontProfileActivity.this, getResources().getString(R.string.SAVED), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(UpfrontProfileActivity.this, json != null ? json.optString("msg") : getResources().getString(R.string.Connection_Error), Toast.LENGTH_SHORT).show();
                }

                // Runs on success and failure alike, re-enabling the button disabled in the click
                // handler.
                btnSave.setText(getResources().getString(R.string.SAVE_CHANGES));
                btnSave.setEnabled(true);
            }
        });

    }

    private void promptToChangeAvatar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                UpfrontProfileActivity.this);
        builder.setTitle(getResources().getString(R.string.Choose_Image_Source));
        // Item order fixes the indices: 0 is the gallery and 1 is the camera in the switch below.
        builder.setItems(new CharSequence[]{
                        getResources().getString(R.string.Gallery),
                        getResources().getString(R.string.Camera)
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case 0:
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.Choose_a_Picture));
                                // The chooser lets the user pick any app that returns image
                                // content; the result comes back with ACTION_REQUEST_GALLERY.
                                startActivityForResult(chooser, ACTION_REQUEST_GALLERY);
                                break;
                            case 1:
                                Intent cameraIntent = new Intent(
                                        android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                startActivityForResult(cameraIntent,
                                        ACTION_REQUEST_CAMERA);
                                break;
                        }
                    }
                });
        builder.show();
    }

    /**
     * Opens the picker on mYear, mMonth and mDay, so it shows the last chosen or loaded birthday,
     * or today when none is set.
     */
    private void showDatePicker() {

        // Launch Date Picker Dialog
        DatePickerDialog dpd = new DatePickerDialog(this,
        new DatePickerDialog.OnDateSetListener() {

            // monthOfYear is zero-based, so it gets +1 for display, e.g. March 5, 1990 arrives as
            // (1990, 2, 5) and becomes "3/5/1990", the text saveData later parses.
            @Override
            public void onDateSet(DatePicker view, int year,
                                    int monthOfYear, int dayOfMonth) {
                // Display Selected date in textbox

                btnBday.setText((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);
                // Keeping the chosen date makes the next opening of the picker start on it.
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
            }
        }, mYear, mMonth, mDay);

        dpd.show();

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);


        // Any other request code, or a cancelled result, changes nothing.
        switch (requestCode) {
            case ACTION_REQUEST_GALLERY:
                if (resultCode == RESULT_OK) {


                    try {

                        Uri imageUri = imageReturnedIntent.getData();
                        InputStream imageStream = getContentResolver().openInputStream(imageUri);
                        // decodeStream returns null when the content is not a decodable image.
                        Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                        // A file that is no picture shows the default avatar, as a failed load does,
                        // and nothing is sent.
                        if (selectedImage == null) {
                            userImage.setImageResource(R.drawable.default_avatar);
                            // Leaves the switch, so no upload is started.
                            break;
                        }
                        userImage.setImageBitmap(selectedImage);

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless and ignores the quality argument; the whole bitmap is
                        // re-encoded before upload.
                        selectedImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();

                        String url = UpfrontAPIBuilder.APIForPostAvatar();
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("file", byteArray);
                        // AQuery sends byte-array params as a multipart file upload and calls back
                        // the public method named "photoCb" on this activity by reflection, so
                        // that method's name and signature must stay as they are.
                        aq.ajax(url, params, JSONObject.class, this, "photoCb");

                    } catch (IOException e) {
                        e.printStackTrace();

                    }

                }
                break;

            case ACTION_REQUEST_CAMERA:
                if (resultCode == RESULT_OK) {

                    try {

                        // A missing extras bundle or "data" entry throws here; the catch below
                        // then shows the default avatar and nothing is uploaded.
                        Bitmap bitmapImage = (Bitmap) imageReturnedIntent.getExtras().get("data");

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();

                        String url = UpfrontAPIBuilder.APIForPostAvatar();
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("file", byteArray);
                        aq.ajax(url, params, JSONObject.class, this, "photoCb");
                        // The preview is shown while the upload runs; photoCb then replaces it
                        // with the server's image, or with the stored avatar on failure.
                        userImage.setImageBitmap(bitmapImage);

                    } catch (Exception e) {
                        e.printStackTrace();
                        userImage.setImageResource(R.drawable.default_avatar);
                    }

                }

                break;
        }

    }

    /**
     * On a JSON reply, stores the returned "avatar" URL, reloads the image from it and broadcasts
     * NOTIFICATION_AVATAR_UPDATED so other screens can refresh. A failed upload puts the stored
     * avatar back in place of the preview and says why.
     */
    public void photoCb(String url, JSONObject json, AjaxStatus status) {

        // A reply without an "avatar" key throws JSONException and falls through to the failure
        // path below.
        if (json != null) {
            try {
                String avatar = json.getString("avatar");
                UpfrontAppController.getInstance().currentUser.imageURL = avatar;
                // Passing no callback shows the image unrounded, unlike the load in onCreate.
                aq.id(R.id.imageView).image(UpfrontAppController.getInstance().currentUser.imageURL, true, true, 0, R.drawable.default_avatar, null, 0);
                LocalBroadcastManager.getInstance(UpfrontProfileActivity.this).sendBroadcast(new Intent(Constants.NOTIFICATION_AVATAR_UPDATED));
                return;
            } catch (JSONException jx) {
                jx.printStackTrace();
            }
        }
        // Replaces the local preview with the avatar URL currentUser still holds, since the upload
        // did not change it.
        aq.id(R.id.imageView).image(UpfrontAppController.getInstance().currentUser.imageURL, true, true, 0, R.drawable.default_avatar, null, 0);
        Toast.makeText(UpfrontProfileActivity.this, json != null ? json.optString("msg") : getResources().getString(R.string.Connection_Error), Toast.LENGTH_SHORT).show();
    }

}
