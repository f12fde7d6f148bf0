/*
 * Shows the phone's contacts with a phone number in a two-column grid where a custom caller-ID
 * photo can be picked, reset or previewed for each contact or for a shared default entry.
 * loadContacts builds the rows from the contacts provider and the frequent-contact preference, and
 * ContactAdapter binds them, showing a stored thumbnail or the contact's own photo. Picking a
 * photo goes to an image picker, then to a crop screen, and then onActivityResult writes the
 * thumbnail files named by CallerDao and refreshes the grid. selectedName carries the chosen
 * contact across these steps. The search box rebuilds a filtered list and swaps in a new adapter
 * on each keystroke.
 */
package com.nortalia.fullscreencallerid;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortalia.fullscreencallerid.database.CallerDao;
import com.nortalia.fullscreencallerid.util.Tracking;
import com.nortalia.fullscreencallerid.settings.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class ContactList extends AppCompatActivity {
    /**
     * Used both as the tracked screen name and as the category of every event sent by logEvent.
     */
    private final String title = "聯絡人列表";
    /**
     * contacts keeps the full list from onCreate so each search filters from scratch.
     * filteredContacts is replaced on each query. Each row map holds "ItemName" (display name) and
     * "ItemId" (contact id, 0 for the default-photo entry).
     */
    private ArrayList<HashMap<String, Object>> contacts, filteredContacts;
    private RecyclerView contactsRecycler;

    private ContactAdapter adapter;

    /**
     * Request codes tell onActivityResult which step is returning. The pick codes lead to a crop
     * screen, and the crop codes lead to thumbnail generation.
     */
    private int pickImageRequestCode = 20, cropTwoRequestCode = 21;

    private CallerDao photoStore;

    private String imageDirectory;

    /**
     * Name of the contact whose panel last launched a pick, preview or reset. onActivityResult
     * reads it after the picker and crop screens return, to find the file id.
     */
    private String selectedName = "";

    private int cropRequestCode = 35;
    /**
     * Crop results count as success only when the result code equals this value (22), not
     * Activity.RESULT_OK (-1).
     */
    private int resultOkCode = 22;
    private int pickPhotoRequestCode = 36;
    private int pickDefaultRequestCode = 37;
    private AppSettings preferences;
    private int cropDefaultRequestCode = 38;

    //region SearchView.OnQueryTextListener
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Any exception, such as a row with a null name, is swallowed, so the grid just keeps
            // its previous adapter.
            try {
                int length = s.length();

                // Matching is a case-insensitive substring test. For example, "an" keeps "Joanna"
                // and "ANDY" but not "Bo". An empty query matches every row, because indexOf("")
                // is 0.
                filteredContacts = new ArrayList<HashMap<String, Object>>();
                for (int i = 0; i < contacts.size(); i++) {
                    String datum = (String) contacts.get(i).get("ItemName");
                    if (length <= datum.length()) {
                        if (datum.toLowerCase().indexOf(s.toLowerCase()) != -1) {
                            filteredContacts.add(contacts.get(i));
                        }
                    }
                }

                // A new adapter is installed rather than notifying the old one. The click handlers
                // call notifyDataSetChanged on the field, so they act on whichever list is
                // currently shown.
                adapter = new ContactAdapter(ContactList.this, filteredContacts);
                contactsRecycler.setAdapter(adapter);
                contactsRecycler.invalidate();
            } catch (Exception e) {
            }
            // Returning false leaves the SearchView's default handling in place.
            return false;
        }
    };

    /**
     * Binds row maps to contact_item cards. Each card has an avatar, a name and a hidden functions
     * panel with choose, preview and use-default actions.
     */
    private class ContactAdapter extends RecyclerView.Adapter{
        private LayoutInflater inflater;
        private List items;

        private Context context;

        public ContactAdapter(Context c, List l){
            context = c;
            inflater= LayoutInflater.from(context);
            items = l;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            ContactViewHolder cvh = inflateViewHolder(parent, viewType);
            return cvh;
        }

        public ContactViewHolder inflateViewHolder(ViewGroup parent, int viewType){
            View v = inflater.inflate(R.layout.contact_item, parent, false);
            ContactViewHolder cvh = new ContactViewHolder(v);
            return cvh;
        }

        /**
         * itemId is filled in by bindContact before any click can happen. The listeners below
         * compare it with 0L to tell the default-photo entry from a real contact.
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder{
            public Long itemId;
            public ImageView avatar, closeButton;
            public TextView nameView, nameInFunctionsView;
            public LinearLayout functionsLayout, choosePhotoLayout, useDefaultLayout, previewLayout;
            public RelativeLayout moreLayout;

            public ContactViewHolder(View itemView){
                super(itemView);

                avatar = (ImageView) itemView.findViewById(R.id.avatarIv);
                nameView = (TextView) itemView.findViewById(R.id.nameTv);

                nameInFunctionsView = (TextView) itemView.findViewById(R.id.nameInfunctionsTv);
                functionsLayout = (LinearLayout) itemView.findViewById(R.id.functionsLl);
                choosePhotoLayout = (LinearLayout) itemView.findViewById(R.id.choosePhotoLl);
                previewLayout = (LinearLayout) itemView.findViewById(R.id.previewLl);
                useDefaultLayout = (LinearLayout) itemView.findViewById(R.id.useDefaultPhotoLl);

                moreLayout = (RelativeLayout) itemView.findViewById(R.id.moreRl);
                closeButton = (ImageView) itemView.findViewById(R.id.closeIv);

                // Tapping the avatar acts the same as tapping the "more" button.
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        moreLayout.performClick();
                    }
                });

                moreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The default entry has no phone number to preview, so its preview action
                        // is hidden.
                        if (itemId.equals(0L)) {
                            previewLayout.setVisibility(View.GONE);
                        }
                        //region Set visibility of "Use default" item
                        String name = nameView.getText().toString();
                        // Reset is offered only when a custom photo is recorded for this name, or
                        // for the default entry, whose files are deleted unconditionally.
                        if (photoStore.exists(name) || itemId.equals(0L)) {
                            useDefaultLayout.setVisibility(View.VISIBLE);
                        } else {
                            useDefaultLayout.setVisibility(View.GONE);
                        }
                        //endregion

                        moreLayout.setVisibility(View.GONE);

                        functionsLayout.setVisibility(View.VISIBLE);
                        // Slides the panel up from 800 pixels below its place over 500 ms.
                        TranslateAnimation anim = new TranslateAnimation(0, 0, 800, 0);
                        anim.setDuration(500);
                        functionsLayout.startAnimation(anim);
                    }
                });

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        functionsLayout.setVisibility(View.GONE);
                        // Reverse slide of the open animation. The "more" button then fades in
                        // after a 500 ms delay, so it appears once the panel has left.
                        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 800);
                        anim.setDuration(500);
                        functionsLayout.startAnimation(anim);

                        Animation anim2 = new AlphaAnimation(0.0f, 1.0f);
                        anim2.setStartOffset(500);
                        anim2.setDuration(1000);
                        moreLayout.startAnimation(anim2);

                        moreLayout.setVisibility(View.VISIBLE);
                    }
                });

                choosePhotoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Recorded before launching the picker, because the result arrives later
                        // in onActivityResult, which needs this name.
                        selectedName = nameView.getText().toString();
                        if (itemId.equals(0L)) {
                            logEvent("選擇照片 - 預設照片");

                            try {
                                // If no app handles ACTION_PICK, startActivityForResult throws,
                                // and the GET_CONTENT chooser is used instead. For the default
                                // entry, both paths use pickDefaultRequestCode and lead to the
                                // same crop flow.
                                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent, pickDefaultRequestCode);
                            } catch (Exception e) {
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(Intent.createChooser(intent, "Select Picture"), pickDefaultRequestCode);
                            }
                        } else {
                            logEvent("選擇照片");

                            try {
                                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                // For contacts, the two paths diverge. ACTION_PICK returns with
                                // pickPhotoRequestCode and goes to CropImage, while the chooser
                                // fallback returns with pickImageRequestCode and goes to
                                // CropImageTwo.
                                startActivityForResult(intent, pickPhotoRequestCode);
                            } catch (Exception e) {
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(Intent.createChooser(intent, "Select Picture"), pickImageRequestCode);
                            }
                        }

                        // Collapses the panel right after the picker is launched.
                        closeButton.performClick();
                    }
                });

                previewLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logEvent("預覽");

                        selectedName = nameView.getText().toString();
                        // Uses the contact's first stored number, or "" when none is found. The
                        // incoming-call screen looks the number up as if it were ringing.
                        String number = getPhoneNumber(itemId);
                        // The same "number" and "type" extras go either to CallActivity directly
                        // or to IncomingService, depending on the setting.
                        if(preferences.isUcaEnabled()) {
                            Intent callIntent = new Intent(ContactList.this, CallActivity.class);
                            callIntent.putExtra("number", number);
                            callIntent.putExtra("type", "preview");
                            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(callIntent);
                        } else {
                            Intent service = new Intent(ContactList.this, IncomingService.class);
                            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            service.putExtra("number", number);
                            service.putExtra("type", "preview");
                            startService(service);
                        }

                        closeButton.performClick();
                    }
                });

                useDefaultLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemId.equals(0L)) {
                            logEvent("使用預設照片 - 預設照片");

                            // Removes the three files the default crop flow writes, so the default
                            // entry falls back to the built-in theme image.
                            CallerIdUtils.deleteFile(imageDirectory + "default" + ".picture");
                            CallerIdUtils.deleteFile(imageDirectory + "default" + ".dthumb");
                            CallerIdUtils.deleteFile(imageDirectory + "default" + ".dlargeThumb");
                        } else {
                            logEvent("使用預設照片");

                            selectedName = nameView.getText().toString();
                            // The id names this contact's photo files in the storage directory.
                            // Deleting the .thumb, .largeThumb and .pic files removes the custom
                            // picture; a missing file just leaves nothing to delete.
                            String mapping = photoStore.getOrCreateId(selectedName);
                            String id = "";
                            if (mapping != null) {
                                id = mapping;
                            }

                            try {
                                CallerIdUtils.deleteFile(imageDirectory + id + ".thumb");
                                CallerIdUtils.deleteFile(imageDirectory + id + ".largeThumb");
                                CallerIdUtils.deleteFile(imageDirectory + id + ".pic");
                            } catch (Exception e) {
                            }
                        }

                        // Rebinding makes bindContact re-check the stored photo for each card, so
                        // the avatar falls back at once.
                        adapter.notifyDataSetChanged();

                        closeButton.performClick();
                    }
                });
            }

        }

        @Override
        public int getItemCount(){
            return items.size();
        }

        public void bindContact(ContactViewHolder cvh, int position){
            try{
                // The theme's placeholder image is set first, so a recycled card never keeps the
                // previous row's photo when no other image is found.
                int theme = preferences.getTheme();

                HashMap<String, Object> hmap = (HashMap<String, Object>) items.get(position);
                Long id = (Long) hmap.get("ItemId");
                String name = (String) hmap.get("ItemName");
                cvh.avatar.setImageResource(CallerIdUtils.getThemeThumbResId(theme));
                try {
                    // A custom photo takes priority, and its .largeThumb file is loaded from app
                    // storage if it exists. Otherwise the contact's own photo is fetched from its
                    // first phone number.
                    if (photoStore.exists(name)) {
                        String photoFileName = "";
                        photoFileName = photoStore.getOrCreateId(name);

                        File file = new File(CallerIdUtils.getAppStorageDir() + photoFileName + ".largeThumb");
                        if (file.exists()) {
                            Drawable d = Drawable.createFromPath(CallerIdUtils.getAppStorageDir() + photoFileName + ".largeThumb");
                            cvh.avatar.setImageDrawable(d);
                        }
                    } else {
                        String number = CallerIdUtils.getPhoneNumberByContactId(context, id);
                        if (!number.equals("")) {
                            Bitmap photo = CallerIdUtils.getContactPhotoBitmap(context, number);
                            if (photo != null) {
                                cvh.avatar.setImageBitmap(photo);
                            }
                        }
                    }
                }
                catch (Exception | Error e){

                }

                cvh.nameView.setText((String) hmap.get("ItemName"));
                cvh.nameInFunctionsView.setText((String) hmap.get("ItemName"));

                cvh.itemId = (Long) hmap.get("ItemId");

                // Closes any panel left open on a recycled card.
                cvh.functionsLayout.setVisibility(View.GONE);
            }
            catch (Exception e){
                CallerIdUtils.logExceptionToFile(e);
            }
            catch (Error e){

            }
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
            bindContact((ContactViewHolder) holder, position);
        }

    }
    //endregion

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // The toolbar's up arrow is handled in onOptionsItemSelected by finishing the activity.
        getSupportActionBar().setTitle(getString(R.string.editContacts));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tracking.trackScreen(ContactList.this, title);

        try {
            imageDirectory = CallerIdUtils.getAppStorageDir();
            photoStore = new CallerDao(this);

            preferences = new AppSettings(this);
            // The guideline dialog appears once. The flag is cleared as soon as the dialog is
            // shown, and the OK button only dismisses it.
            if (preferences.isFirstTimeLoad()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ContactList.this);
                builder.setTitle(R.string.guideline);
                builder.setMessage(R.string.guideline_detail_edit_contact);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

                preferences.setFirstTimeLoad(false);
            }

            contactsRecycler = (RecyclerView) findViewById(R.id.contactsRv);
            // The provider is queried twice. contacts keeps one result for searching, and the
            // adapter displays a second, separately built list with the same content.
            contacts = (ArrayList<HashMap<String, Object>>) loadContacts();
            adapter = new ContactAdapter(this, loadContacts());
            contactsRecycler.setAdapter(adapter);
            // Two columns of cards.
            contactsRecycler.setLayoutManager(new GridLayoutManager(this, 2));

            // This hint uses the same guideline text as the dialog and shows on every launch, not
            // just the first.
            Snackbar snackbar = Snackbar.make(
                    (LinearLayout) findViewById(R.id.layout)
                    , R.string.guideline_detail_edit_contact
                    , Snackbar.LENGTH_LONG);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.snackbar_color));
            snackbar.show();
        } catch (Exception e) {
            CallerIdUtils.logExceptionToFile(e);
        } catch (Error e) {
            CallerIdUtils.logExceptionToFile(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Final step of the contact flow. The crop screen has written <id>.pic, and two
            // smaller images are derived from it here: .thumb and a 480-size .largeThumb.
            if (requestCode == cropRequestCode && resultCode == resultOkCode) {
                try {
                    String pictureFileName = photoStore.getOrCreateId(selectedName);

                    String filepath = CallerIdUtils.getAppStorageDir() + pictureFileName + ".pic";
                    File imagefile = new File(filepath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDither = true;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    // Downsamples by file size in steps of 50,000 bytes. A 400,000-byte .pic gives
                    // 8, so every 8th pixel is read, and anything under 50,000 bytes gives 0,
                    // which the decoder treats as 1.
                    options.inSampleSize = (int) (imagefile.length() / 50000);
                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        Bitmap bitmapOrg = BitmapFactory.decodeFile(CallerIdUtils.getAppStorageDir() + pictureFileName + ".pic", options);
                        // Re-encodes the sampled bitmap as a JPEG at full quality. These bytes
                        // become the .thumb file.
                        bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        bitmapOrg.recycle();

                        FileOutputStream fo = new FileOutputStream(new File(CallerIdUtils.getAppStorageDir() + pictureFileName + ".thumb"));
                        try {
                            fo.write(stream.toByteArray());
                            fo.flush();
                        } finally {
                            fo.close();
                        }
                        stream.close();

                        CallerIdUtils.compressImageFile(filepath, CallerIdUtils.getAppStorageDir() + pictureFileName + ".largeThumb", 480);
                        // Refreshes the grid so the new .largeThumb appears on the card.
                        adapter.notifyDataSetChanged();
                    } catch (Exception e1) {
                        CallerIdUtils.logExceptionToFile(e1);
                    } catch (Error e1) {
                        CallerIdUtils.logExceptionToFile(e1);
                    }
                } catch (Exception e) {
                    CallerIdUtils.logExceptionToFile(e);
                } catch (Error e) {
                    CallerIdUtils.logExceptionToFile(e);
                }
            } else if (requestCode == pickPhotoRequestCode && data != null) {
                Uri originalUri = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(originalUri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String imagePath = cursor.getString(columnIndex);
                cursor.close();

                // The id is fetched from selectedName before the crop starts, so CropImage writes
                // to the same file that the crop-result branch later reads.
                String pictureFileName = photoStore.getOrCreateId(selectedName);

                Intent i = new Intent();
                i.setClass(ContactList.this, CropImage.class);

                i.putExtra("imagePath", imagePath);
                i.putExtra("outputPath", CallerIdUtils.getAppStorageDir() + "/" + pictureFileName + ".pic");
                startActivityForResult(i, cropRequestCode);
            } else if (requestCode == pickDefaultRequestCode && data != null) {
                Uri originalUri = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(originalUri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String imagePath = cursor.getString(columnIndex);
                cursor.close();

                Intent i = new Intent();
                i.setClass(ContactList.this, CropImage.class);

                i.putExtra("imagePath", imagePath);
                i.putExtra("outputPath", CallerIdUtils.getAppStorageDir() + "/" + "default" + ".picture");
                startActivityForResult(i, cropDefaultRequestCode);
            } else if (requestCode == cropDefaultRequestCode && resultCode == resultOkCode) {
                try {
                    String pictureFileName = "default";

                    String filepath = CallerIdUtils.getAppStorageDir() + pictureFileName + ".picture";
                    File imagefile = new File(filepath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDither = true;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inSampleSize = (int) (imagefile.length() / 50000);
                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        Bitmap bitmapOrg = BitmapFactory.decodeFile(CallerIdUtils.getAppStorageDir() + pictureFileName + ".picture", options);
                        bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        bitmapOrg.recycle();

                        FileOutputStream fo = new FileOutputStream(new File(CallerIdUtils.getAppStorageDir() + pictureFileName + ".dthumb"));
                        try {
                            fo.write(stream.toByteArray());
                            fo.flush();
                        } finally {
                            fo.close();
                        }
                        stream.close();

                        CallerIdUtils.compressImageFile(filepath, CallerIdUtils.getAppStorageDir() + pictureFileName + ".dlargeThumb", 480);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e1) {
                        CallerIdUtils.logExceptionToFile(e1);
                    } catch (Error e1) {
                        CallerIdUtils.logExceptionToFile(e1);
                    }
                } catch (Exception e) {
                    CallerIdUtils.logExceptionToFile(e);
                } catch (Error e) {
                    CallerIdUtils.logExceptionToFile(e);
                }
            } else if (requestCode == pickImageRequestCode && data != null && data.getData() != null) {
                Uri _uri = data.getData();
                String url = "";

                //User had pick an image.
                if (_uri != null) {
                    CallerIdUtils.log("_uri.getPath():" + _uri.getPath());
                    // Paths containing "document" are copied through the content resolver into a
                    // tempPic file in app storage, because they are not resolved through the DATA
                    // column. Other URIs are resolved by reading that column.
                    if (_uri.getPath().contains("document")) {
                        try {
                            String outputPath = CallerIdUtils.getAppStorageDir();
                            CallerIdUtils.copyStream(getContentResolver().openInputStream(data.getData()), new FileOutputStream(outputPath + "tempPic"));
                            url = outputPath + "tempPic";
                        } catch (Exception ex) {
                            // Without the copy there is no image to crop.
                            CallerIdUtils.logExceptionToFile(ex);
                            return;
                        }
                    } else {
                        //Query the cursor
                        Cursor cursor = getContentResolver().query(_uri, new String[]{android.provider.MediaStore.Images.ImageColumns.DATA}, null, null, null);

                        //Check cursor
                        if (cursor != null) {
                            //Gets the URL of the selected image
                            cursor.moveToFirst();
                            url = cursor.getString(0);

                            //Close the cursor object.
                            cursor.close();
                        }
                    }

                    // If the DATA lookup gives no path, url stays empty and is passed on as is.
                    Intent i = new Intent();
                    i.setClass(ContactList.this, CropImageTwo.class);

                    i.putExtra("imagePath", url);
                    i.putExtra("contactName", selectedName);

                    // CropImageTwo's return lands in the last branch below.
                    startActivityForResult(i, cropTwoRequestCode);
                }

            }
            else if(requestCode == cropTwoRequestCode){
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            CallerIdUtils.logExceptionToFile(ex);
            // Failures in any branch are both written to the log file and reported to tracking.
            Tracking.trackException(this, ex);
        }
    }

    /**
     * Returns the first phone number stored for the contact id, or "" when the contact is not
     * found, has no numbers, or a query fails. The id is concatenated straight into the selection,
     * so this assumes a numeric contact id.
     */
    private String getPhoneNumber(Long id) {
        String phoneNumber = "";
        try {
            ContentResolver cr = getContentResolver();

            Cursor contact = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Data.DISPLAY_NAME}, ContactsContract.Contacts._ID + "=" + id, null, null);
            // The display-name query only confirms that the contact exists before its phone rows
            // are read.
            if (contact.moveToFirst()) {
                String contactName = contact.getString(contact.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

                Cursor curPhoneNum = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                List<String> phoneNumbers = new ArrayList<String>();

                if (curPhoneNum != null) {
                    // Collects every number for the contact in provider order, but only the first
                    // one is used.
                    for (int i = 0; i < curPhoneNum.getCount(); i++) {
                        curPhoneNum.moveToPosition(i);
                        phoneNumbers.add(curPhoneNum.getString(curPhoneNum.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    }
                    curPhoneNum.close();
                }

                if (phoneNumbers.size() > 0) {
                    phoneNumber = phoneNumbers.get(0);
                }
            }
            contact.close();
        } catch (Exception | Error e) {
        }

        return phoneNumber;
    }

    /**
     * Builds the grid rows in display order: the default-photo entry, then frequent contacts in
     * preference order, then everyone else by name.
     */
    private List<HashMap<String, Object>> loadContacts() {
        int top = 0;
        HashMap<String, Object> map = null;
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        LinkedHashMap<String, Long> frequentItems = loadPreferredNames();

        HashMap<String, String> repeat = new HashMap<String, String>();
        // Asks for the id, the display name and the has-phone flag, sorted by name. The column
        // indexes 1 and 2 below rely on this projection order.
        Cursor contact_cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Data._ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.HAS_PHONE_NUMBER}, null, null, "display_name asc");
        for (int i = 0; i < contact_cursor.getCount(); i++) {
            contact_cursor.moveToPosition(i);
            int has_phone = contact_cursor.getInt(2);
            String contact = contact_cursor.getString(1);

            // Contacts without a name or without a phone number are skipped.
            if (contact != null && has_phone > 0) {
                Long id = contact_cursor.getLong(contact_cursor.getColumnIndex(ContactsContract.Data._ID));
                String name = contact_cursor.getString(contact_cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                // Rows are deduplicated by display name, so when two contacts share a name only
                // the first one returned is kept.
                if (!repeat.containsKey(name)) {
                    repeat.put(name, "");

                    // Frequent names are held back from the main list and get their id recorded
                    // instead. Replacing a value keeps the LinkedHashMap's insertion order.
                    if (frequentItems.containsKey(name)) {
                        frequentItems.put(name, id);
                    } else {
                        map = new HashMap<String, Object>();
                        map.put("ItemName", name);
                        map.put("ItemId", id);
                        list.add(map);
                    }
                }
            }
        }

        for (String name : frequentItems.keySet()) {
            Long id = frequentItems.get(name);
            // A frequent name still mapped to 0 never matched a contact with a phone number, so it
            // gets no row.
            if (id.equals(0L)) {
                continue;
            }

            map = new HashMap<String, Object>();
            map.put("ItemName", name);
            map.put("ItemId", id);
            // Inserting at the increasing index top keeps the frequent contacts in the map's order
            // at the head of the list. For example, frequent {B, Z} with contacts A, B and C gives
            // B, A, C, since Z was never found.
            list.add(top++, map);
        }

        // The default-photo entry, marked by id 0, goes above the frequent contacts.
        map = new HashMap<String, Object>();
        map.put("ItemName", getString(R.string.default_photo));
        map.put("ItemId", 0L);
        // Inserted last at index 0, so this entry always ends up first.
        list.add(0, map);

        contact_cursor.close();

        return list;
    }

    /**
     * Maps each saved frequent-contact name to 0L, which marks it as not yet seen. Entries follow
     * whatever order the saved set iterates in, and errors leave the map with what was read so
     * far.
     */
    private LinkedHashMap<String, Long> loadPreferredNames() {
        LinkedHashMap<String, Long> result = new LinkedHashMap<String, Long>();

        try {
            AppSettings preferences = new AppSettings(this);
            Set<String> items = preferences.getFrequentContacts();

            if (items != null) {
                for (String itemName : items) {
                    result.put(itemName, 0L);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Every tracked click is filed under this screen's title, with the given action text as the
     * label.
     */
    private void logEvent(String action) {
        Tracking.trackEvent(ContactList.this, title, "點擊", action);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contact_list, menu);

        MenuItem searchItem = menu.findItem(R.id.action_forwarding_contact_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Each keystroke in the search box runs queryListener.onQueryTextChange, which rebuilds
        // the filtered grid.
        searchView.setOnQueryTextListener(queryListener);
        return true;
    }
}
