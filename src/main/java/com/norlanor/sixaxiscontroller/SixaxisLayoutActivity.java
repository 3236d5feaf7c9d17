/*
 * Lets the user arrange touch controls on screen and keep each arrangement as a named profile
 * under data/com.norlanor.sixaxiscontroller/profiles on external storage. A profile is a text
 * ".map" file, plus an optional ".jpg" background, with the same base name. The menu panel's
 * actions reach onItemSelected, which opens dialogs that call saveProfile, loadProfile,
 * deleteProfile or the import browser. serializeLayout and applyLayout are the two ends of one
 * line-based text format, used both for files and for instance state. backgroundUri and
 * newBackground are shared by picking, saving, loading and restoring, so each of these paths sets
 * them before it reads them.
 */
package com.norlanor.sixaxiscontroller;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;

public class SixaxisLayoutActivity extends android.support.v7.app.c implements DialogInterface.OnDismissListener, MenuPanel.MenuItemListener {
    /**
     * The view that holds the buttons, the background bitmap, the background orientation and the
     * four margins that this activity reads and writes.
     */
    private SixaxisButtonView buttonView;

    /**
     * Pop-up grid of the eight actions built in buildMenu; it is shown anchored to buttonView and
     * closed again by toggleMenu.
     */
    private MenuPanel menuPanel;

    /**
     * Source of the current background: a content URI right after a pick, or a file URI of a
     * profile's ".jpg" after a load or save. Null means the layout has no background, and then
     * serializeLayout writes no "#background:" line.
     */
    private Uri backgroundUri = null;

    /**
     * True between picking an image and the next save, telling saveProfile to re-encode the image
     * rather than copy the existing file.
     */
    private boolean newBackground = false;

    /**
     * Set only from a "#orientation:" line in applyLayout and otherwise kept at its portrait
     * default.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Decodes the image at the URI, shrinking large images by a power-of-two sample size so that
     * the longer side ends up near 512 pixels. The stream is opened twice because the first pass
     * only reads the size and consumes the stream. A null URI gives FileNotFoundException; content
     * that does not decode gives IOException.
     */
    private Bitmap loadBitmap(Uri this_uri) throws IOException {
        if (this_uri == null)
            throw new FileNotFoundException("path was null");

        ContentResolver contentResolver = getContentResolver();

        // use inJustDecodeBounds to get the image dimensions
        InputStream imageStream = contentResolver.openInputStream(this_uri);
        Options options = new Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, the decoder returns no bitmap and only fills outWidth and
        // outHeight; for data that is not an image these stay negative, so scale stays 1 and the
        // second decode fails below.
        BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();

        // scale down large pictures due to memory limitations
        int scale = 1;
        // The exponent is the number of halvings, rounded, that brings the longer side to 512. For
        // 2000x1500: log(512/2000)/log(0.5) is about 1.97, rounded to 2, so scale is 4 and the
        // bitmap is about 500x375. For 600x400 the ratio gives about 0.23, rounded to 0, so scale
        // is 1 and the image is decoded at full size.
        if (options.outHeight > 512
                || options.outWidth > 512) {
            scale = (int) Math.pow(
                    2.0,
                    (int) Math.round(
                            Math.log(
                                    512.0
                                            / Math
                                            .max(options.outHeight,
                                                    options.outWidth)
                            )
                                    / Math.log(0.5)
                    )
            );
        }

        // create the decoded bitmap
        Options options2 = new Options();
        // The decoder reads only every scale-th pixel in each direction, so memory drops by about
        // scale squared.
        options2.inSampleSize = scale;
        options2.inPurgeable = true;
        // A fresh stream is needed because the bounds pass already read the first one.
        imageStream = contentResolver.openInputStream(this_uri);
        Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options2);
        imageStream.close();

        // decodeStream returns null rather than throwing when the data is not a bitmap, so this
        // turns that case into an exception the callers already handle.
        if (bitmap == null)
            throw new IOException("Invalid bitmap supplied");

        return bitmap;
    }

    /**
     * Asks before an import replaces a profile file of the same name. Both answers reopen the load
     * dialog, so after either choice the user is back at the profile list.
     */
    private void confirmOverwrite(final File source, final File target) {
        Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.profile_import_confirm));
        builder.setMessage(getString(R.string.profile_import_exists));
        builder.setPositiveButton(
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        copyFile(source, target);
                        showLoadDialog();
                    }
                }
        );
        builder.setNegativeButton(
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoadDialog();
                    }
                }
        );
        builder.show();
    }

    private void showToast(String text, int duration) {
        Toast.makeText(getApplicationContext(), text, duration).show();
    }

    /**
     * Copies the file in 1024-byte chunks. If either file cannot be opened, the user sees a toast
     * naming the problem and nothing is copied. Any other I/O failure is rethrown unchecked. Both
     * streams are closed by try-with-resources, even on failure.
     */
    private void copyFile(File source, File target) {
        try (FileInputStream inStream = new FileInputStream(source);
             FileOutputStream outStream = new FileOutputStream(target)) {

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file, which ends the loop; a zero-length read cannot occur
            // for a blocking file stream with a non-empty buffer.
            while ((length = inStream.read(buffer)) > 0)
                outStream.write(buffer, 0, length);
        } catch (FileNotFoundException e) {
            showToast(String.format(getString(R.string.profile_unable), e.getMessage()), Toast.LENGTH_LONG);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the entries for the import browser: ".." always sits in slot 0, followed by readable
     * subdirectories and readable ".map" files. A directory with "a.map" and "sub" gives "..",
     * then the two names in whatever order list returns. If the directory cannot be created or
     * listed, the result is just "..".
     */
    private String[] listDirectoryEntries(File dir) {
        String[] files = null;

        try {
            // mkdirs returns false rather than throwing on most failures, so the exists check
            // below decides whether listing goes ahead.
            dir.mkdirs();
        } catch(SecurityException e) {
            Log.e(
                    getString(R.string.app_name),
                    String.format(
                            getString(R.string.profile_unable),
                            e.toString()
                    )
            );
        }

        if (dir.exists()) {
            String[] list = dir.list(
                    new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            File file = new File(dir, name);
                            // Directories are kept so the user can walk into them; the canRead
                            // check hides entries the browser could not open anyway.
                            return (name.endsWith(".map") || file.isDirectory())
                                    && file.canRead();
                        }
                    }
            );

            if (list != null) {
                // The array is one longer than the listing so that ".." can be put at index 0
                // without shifting.
                files = new String[list.length + 1];
                System.arraycopy(list, 0, files, 1, list.length);
            }
        }

        if (files == null)
            files = new String[1];
        files[0] = "..";

        return files;
    }

    /**
     * Copies a chosen ".map" file into the profiles directory under its own name. An existing file
     * of that name needs a confirmation first; otherwise the file is copied and the load dialog
     * reopens so the imported name can be picked. Only the map file is copied, not any image next
     * to it.
     */
    private void importProfileFile(File file) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File target = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/" + file.getName());
            if (target.exists())
                confirmOverwrite(file, target);
            else {
                copyFile(file, target);
                showLoadDialog();
            }
        } else
            showToast(getString(R.string.profile_storage), Toast.LENGTH_LONG);
    }

    /**
     * Yes saves over the named profile. No goes back to the save dialog, so the user can pick
     * another name.
     */
    private void confirmOverwriteProfile(final String name) {
        Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.profile_overwrite_confirm));
        builder.setMessage(String.format(getString(R.string.profile_overwrite_sure), name));
        builder.setPositiveButton(
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveProfile(name);
                    }
                }
        );
        builder.setNegativeButton(
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSaveDialog();
                    }
                }
        );
        builder.show();
    }

    /**
     * Both answers reopen the delete dialog, which lists profiles again, so a deleted name drops
     * out of the list.
     */
    private void confirmDeleteProfile(final String name) {
        Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.profile_delete_confirm));
        builder.setMessage(String.format(getString(R.string.profile_delete_sure), name));
        builder.setPositiveButton(
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion runs before the dialog is rebuilt, so the new list no longer
                        // shows the name.
                        deleteProfile(name);
                        showDeleteDialog();
                    }
                }
        );
        builder.setNegativeButton(
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDeleteDialog();
                    }
                }
        );
        builder.show();
    }

    /**
     * Builds the eight menu entries. Their action numbers 1 to 8 are the keys that onItemSelected
     * switches on, so a change here must be matched there.
     */
    private void buildMenu() {
        ArrayList<MenuItem> menuList = new ArrayList<MenuItem>();
        MenuItem menuItem;

        // add button
        menuItem = new MenuItem();
        menuItem.setCaption(getString(R.string.layout_add));
        menuItem.setIconResId(android.R.drawable.ic_menu_add);
        menuItem.setAction(1);
        menuList.add(menuItem);

        // remove button
        menuItem = new MenuItem();
        menuItem.setCaption(getString(R.string.layout_remove));
        menuItem.setIconResId(android.R.drawable.ic_menu_revert);
        menuItem.setAction(2);
        menuList.add(menuItem);

        // settings
        menuItem = new MenuItem();
        menuItem.setCaption(getString(R.string.layout_properties));
        menuItem.setIconResId(android.R.drawable.ic_menu_manage);
        menuItem.setAction(3);
        menuList.add(menuItem);

        // load profile
        menuItem = new MenuItem();
        menuItem.setCaption(getString(R.string.profile_load));
        menuItem.setIconResId(android.R.drawable.ic_menu_upload);
        menuItem.setAction(4);
        menuList.add(menuItem);

        // save profile
        menuItem = new MenuItem();
        menuItem.setCaption(getString(R.string.profile_save));
        menuItem.setIconResId(android.R.drawable.ic_menu_save);
        menuItem.setAction(5);
        menuList.add(menuItem);

        // delete profile
        menuItem = new MenuItem();
        menuItem.setCaption(getString(R.string.profile_delete));
        menuItem.setIconResId(android.R.drawable.ic_menu_delete);
        menuItem.setAction(6);
        menuList.add(menuItem);

        // change background
        menuItem = new MenuItem();
        menuItem.setCaption(getString(R.string.layout_background_change));
        menuItem.setIconResId(android.R.drawable.ic_menu_gallery);
        menuItem.setAction(7);
        menuList.add(menuItem);

        // edit background
        menuItem = new MenuItem();
        menuItem.setCaption(getString(R.string.layout_background_edit));
        menuItem.setIconResId(android.R.drawable.ic_menu_crop);
        menuItem.setAction(8);
        menuList.add(menuItem);

        // Items are replaced only while the panel is hidden. Any exception from the panel is
        // dropped, and the panel then keeps its previous items.
        try {
            if(!menuPanel.isShowing())
                menuPanel.setItems(menuList);
        } catch (Exception e) {}
    }

    /**
     * Dispatches a menu action. Add asks for a label and places a new button at 0.5, 0.5. Remove
     * and properties act on the selected button. Load, save and delete open the profile dialogs.
     * Change background starts an image picker with request code 101. Edit background hands the
     * current image and margins to SixaxisEditBackgroundActivity with request code 102. Both
     * results arrive in onActivityResult.
     */
    @Override
    public void onItemSelected(MenuItem item) {
        final String[] labels;

        switch (item.getAction()) {
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.layout_add));
                labels = getResources().getStringArray(R.array.button_labels);
                builder.setItems(
                        labels,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index of the tapped item, so it indexes the same
                                // labels array that filled the list.
                                TouchZone newButton = buttonView.createButton(labels[which], 0.5F, 0.5F);
                                buttonView.addButton(newButton);
                            }
                        }
                );
                builder.setNegativeButton(
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                );
                builder.show();
                break;
            case 2:
                buttonView.removeSelectedButton();
                break;
            case 3:
                // Nothing happens when no button is selected. The dialog ids 1, 2 and 3 are the
                // ones onCreateDialog, onPrepareDialog and onDismiss expect for analog, digital
                // and dpad buttons.
                TouchZone selectedButton = buttonView.getSelectedButton();
                if(selectedButton != null)
                    switch (selectedButton.getType()) {
                        case ANALOG:
                            showDialog(1);
                            break;
                        case DIGITAL:
                            showDialog(2);
                            break;
                        case DPAD:
                            showDialog(3);
                            break;
                    }
                break;
            case 4:
                showLoadDialog();
                break;
            case 5:
                showSaveDialog();
                break;
            case 6:
                showDeleteDialog();
                break;
            case 7:
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                try {
                    // Without a gallery or picker app that can handle ACTION_PICK for images, the
                    // start fails, and this is reported with a toast instead of a crash.
                    startActivityForResult(intent, 101);
                } catch(ActivityNotFoundException e) {
                    showToast(
                            getString(R.string.activity_not_found), Toast.LENGTH_LONG
                    );
                }
                break;
            case 8:
                // Editing needs an image, so with no background set this action does nothing.
                if (backgroundUri != null) {
                    Intent edit = new Intent(this, SixaxisEditBackgroundActivity.class);
                    edit.setData(backgroundUri);
                    // The editor receives the current orientation and margins as extras and
                    // returns them under the same keys, which onActivityResult reads back.
                    edit.putExtra("orientation", buttonView.orientation);
                    edit.putExtra("offsetLeft", buttonView.marginLeft);
                    edit.putExtra("offsetRight", buttonView.marginRight);
                    edit.putExtra("offsetTop", buttonView.marginTop);
                    edit.putExtra("offsetBottom", buttonView.marginBottom);
                    startActivityForResult(edit, 102);
                }
                break;
        }
    }

    /**
     * Shows the entries of a directory as a list; tapping a directory opens a new dialog for it,
     * and tapping a file imports it. Cancel returns to the load dialog. When external storage is
     * not mounted, only a toast is shown.
     */
    public void browseFolder(final File directory) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.profile_file));
            final String[] entries = listDirectoryEntries(directory);
            builder.setItems(
                    entries,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ".." is joined to the current path rather than resolved, so going up
                            // from /sdcard gives /sdcard/.., which isDirectory treats as the
                            // parent.
                            File selected = new File(directory, entries[which]);
                            if(selected.isDirectory())
                                browseFolder(selected);
                            else
                                importProfileFile(selected);
                        }
                    }
            );
            builder.setNegativeButton(
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showLoadDialog();
                        }
                    }
            );
            builder.show();
        } else
            showToast(getString(R.string.profile_storage), Toast.LENGTH_LONG);
    }

    /**
     * Writes the profile under the given base name: first the background as fileName.jpg, if there
     * is one, then the layout text as fileName.map. A failure with the image only shows a toast;
     * the map file is still written.
     */
    public void saveProfile(String fileName) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (backgroundUri != null) {
                try {
                    File bgFile = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/" + fileName + ".jpg");
                    // if it's new, always save/overwrite
                    Log.d("Sixaxis", "new: " + newBackground);
                    // A freshly picked image is decoded through loadBitmap, so it is stored
                    // downscaled, and then JPEG-encoded at quality 90.
                    if (newBackground) {
                        Bitmap bitmap = loadBitmap(backgroundUri);
                        FileOutputStream os = new FileOutputStream(bgFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                        os.flush();
                        os.close();
                        newBackground = false;
                        // From here on the background is the saved file, so a later save under the
                        // same name reaches the copy branch, finds the paths equal and skips the
                        // image.
                        backgroundUri = Uri.fromFile(bgFile);
                    }
                    // otherwise we only save if old background isn't the same
                    else {
                        // The image is copied when the target file is missing or when the current
                        // background is some other file, for example after a profile was loaded
                        // and is now saved under a new name.
                        if (!bgFile.exists() || !new File(backgroundUri.getPath()).equals(bgFile)) {
                            Log.d("Sixaxis", backgroundUri.toString() + " " + bgFile.toString());
                            Log.d("Sixaxis", "exists: " + bgFile.exists() + " equal: " + backgroundUri.equals(bgFile.toURI()));
                            FileUtils.copyUriToFile(this, backgroundUri, bgFile);
                        }
                    }
                } catch (IOException e) {
                    showToast(e.getMessage(), 2);
                }
            }

            // Opening the stream truncates any existing map file before the new text is written.
            File mapFile = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/" + fileName + ".map");
            try {
                FileOutputStream fos = new FileOutputStream(mapFile);
                // An exclusive lock is held on the file while the text is written, and it is
                // released before the stream is closed.
                FileLock lock = fos.getChannel().lock();
                OutputStreamWriter out = null;

                try {
                    out = new OutputStreamWriter(fos);
                    out.write(serializeLayout());
                } finally {
                    out.flush();
                    lock.release();
                    out.close();
                }

                showToast(String.format(getString(R.string.profile_saved), mapFile.getAbsolutePath()), 2);
            } catch (FileNotFoundException e) {
                showToast(e.getMessage(), 2);
            } catch (IOException e) {
                showToast(e.getMessage(), 2);
            }
        } else
            showToast(getString(R.string.profile_storage), 2);
    }

    /**
     * Rebuilds the layout from profile text, one line at a time. "#background:" and
     * "#orientation:" lines set view and activity state. Other lines starting with ";", "#" or
     * "//" are skipped. Every remaining line with at least three tokens becomes a button. Callers
     * clear old buttons first if they want them gone. A number that fails to parse throws
     * NumberFormatException out of this method after earlier lines have been applied.
     */
    public void applyLayout(String profile) {
        // The image to show is the backgroundUri the caller set before this call, for example the
        // ".jpg" found by loadProfile or the URI restored from instance state. Clearing the field
        // here means that without a "#background:" line the layout ends up with no background.
        Uri oldUri = backgroundUri;
        backgroundUri = null;
        // reset layout button view
        buttonView.setBackgroundImage(null);

        String[] lines = profile.split("\n");
        for (String line : lines) {
            if (line.startsWith("#background: ")) {
                // A line such as "#background: null 0 10 10 20 20" splits into seven tokens. The
                // second token is not read; tokens 2 to 6 are the orientation and the left, right,
                // top and bottom margins.
                String[] param = line.split(" ");
                if (param.length >= 7)
                    try {
                        // The earlier URI is put back only when the line has all seven tokens. If
                        // the image then fails to load, backgroundUri still holds it but the view
                        // shows nothing.
                        backgroundUri = oldUri;
                        Bitmap image = loadBitmap(backgroundUri);
                        buttonView.setBackgroundImage(image);
                        // The margins are set after the image, so a failed load skips them and the
                        // view keeps the values it had.
                        buttonView.orientation = Integer.parseInt(param[2]);
                        buttonView.marginLeft = Integer.parseInt(param[3]);
                        buttonView.marginRight = Integer.parseInt(param[4]);
                        buttonView.marginTop = Integer.parseInt(param[5]);
                        buttonView.marginBottom = Integer.parseInt(param[6]);
                    } catch (FileNotFoundException e) {
                        showToast(getString(R.string.layout_find_background), Toast.LENGTH_LONG);
                    } catch (IOException e) {
                        showToast(getString(R.string.layout_load_background), Toast.LENGTH_LONG);
                    }
            } else if (line.startsWith("#orientation: ")) {
                // "#orientation: 2" gives orientation 2. A line with nothing after the tag splits
                // into one token and is ignored.
                String[] param = line.split(" ");
                if (param.length >= 2)
                    orientation = Integer.parseInt(param[1]);
            } else if (!line.startsWith(";") && !line.startsWith("#") && !line.startsWith("//")) {
                String[] param = line.split(" ");

                // Token order is name, x, y, then type-specific values, the same order
                // serializeLayout writes. The type comes from what createButton returns for the
                // name, not from the line.
                if (param.length >= 3) {
                    String type = param[0];
                    float x = Float.parseFloat(param[1]);
                    float y = Float.parseFloat(param[2]);

                    TouchZone button = buttonView.createButton(type, x, y);

                    switch (button.getType()) {
                        case ANALOG:
                            // An analog line needs seven tokens: size, relative flag, sensitivity
                            // and dead zone after the position. Tokens 7 to 12 are optional, so
                            // shorter lines from older files keep the defaults set just below.
                            // When there are too few tokens, continue skips to the next line and
                            // the button is never added.
                            if (param.length >= 7) {
                                float size = Float.parseFloat(param[3]);
                                boolean relative = Integer.parseInt(param[4]) == 1;
                                // Sensitivity and dead zone are stored as fractions and held
                                // internally as hundredths. For example "0.35" becomes 35.
                                int sensitivity = Math.round(Float.parseFloat(param[5]) * 100);
                                int deadZone = Math.round(Float.parseFloat(param[6]) * 100);
                                boolean wrap = false;
                                int delay = 0;
                                boolean swap = false;
                                boolean invertX = false;
                                boolean invertY = false;
                                int exponential = 20;
                                if (param.length >= 8) {
                                    wrap = Integer.parseInt(param[7]) != 0;
                                }
                                if (param.length >= 9) {
                                    delay = Integer.parseInt(param[8]);
                                }
                                if (param.length >= 10) {
                                    swap = Integer.parseInt(param[9]) != 0;
                                }
                                if (param.length >= 11) {
                                    invertX = Integer.parseInt(param[10]) != 0;
                                }
                                if (param.length >= 12) {
                                    invertY = Integer.parseInt(param[11]) != 0;
                                }
                                if (param.length >= 13) {
                                    // The stored exponent is a factor where 5.0 maps to 100, so
                                    // "1.0" gives 20, the default, and serializeLayout's 20 / 100
                                    // * 5 gives back 1.0.
                                    exponential = Math.round(Float.parseFloat(param[12]) / 5.0f * 100);
                                }

                                button.setRadius(size);
                                button.relative = relative;
                                button.wrap = wrap;
                                button.swap = swap;
                                button.invertX = invertX;
                                button.invertY = invertY;
                                button.sensitivity = sensitivity;
                                button.deadZone = deadZone;
                                button.delay = delay;
                                button.exponential = exponential;
                            } else
                                continue;
                            break;
                        case DIGITAL:
                            // A digital line needs only the mode after the position. Swipe
                            // distance, double tap and double-tap delay are optional tokens 4 to
                            // 6.
                            if (param.length >= 4) {
                                int mode = Integer.parseInt(param[3]);
                                int swipeDistance = 30;
                                boolean doubleTap = false;
                                int doubleTapDelay = 3;
                                if (param.length >= 5) {
                                    // The stored swipe distance is a fraction, for example "0.3"
                                    // gives 30, the default. The value is rounded the same way
                                    // as sensitivity.
                                    swipeDistance = Math.round(Float.parseFloat(param[4]) * 100);
                                }
                                if (param.length >= 6) {
                                    doubleTap = Integer.parseInt(param[5]) != 0;
                                }
                                if (param.length >= 7) {
                                    // The stored delay is scaled by 60 to 100, so "1.8" gives 1.8
                                    // / 60 * 100 = 3, the default, and serializeLayout writes 3 /
                                    // 100 * 60 = 1.8 back.
                                    doubleTapDelay = Math.round(Float.parseFloat(param[6]) / 60.0f * 100);
                                }

                                button.mode = mode;
                                button.swipeDistance = swipeDistance;
                                button.doubleTap = doubleTap;
                                button.doubleTapDelay = doubleTapDelay;
                            } else
                                continue;
                            break;
                        case DPAD:
                            // A dpad line needs size, drag flag and drag delay; with fewer tokens
                            // the button is dropped the same way as above.
                            if (param.length >= 6) {
                                float size = Float.parseFloat(param[3]);
                                boolean drag = Integer.parseInt(param[4]) == 1;
                                int delay = Integer.parseInt(param[5]);

                                button.setRadius(size);
                                button.drag = drag;
                                button.dragDelay = delay;
                            } else
                                continue;
                            break;
                    }

                    // Only reached when the type-specific branch had enough tokens. A name whose
                    // type matches none of the three cases is added with only its position.
                    buttonView.addButton(button);
                }
            }
        }
    }

    /**
     * Loads a profile by base name: the matching ".jpg", if present, becomes backgroundUri for
     * applyLayout to pick up. The ".map" text is then read in full, the old buttons are cleared
     * and the text is applied. If the file cannot be read, or a line does not parse, the exception
     * is dropped without a message.
     */
    public void loadProfile(String filePath) {
        backgroundUri = null;
        // check storage, import from .map file
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // background image
            File bgFile = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/" + filePath + ".jpg");
            // The URI must be set before applyLayout, which takes it as the image for a
            // "#background:" line.
            if (bgFile.exists())
                backgroundUri = Uri.fromFile(bgFile);
            // map file
            try {
                File mapFile = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/" + filePath + ".map");
                FileInputStream fstream;

                fstream = new FileInputStream(mapFile);
                // Get the object of DataInputStream
                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String strLine;
                String profile = new String();
                // readLine strips line endings, so each line gets "\n" back for applyLayout's
                // split.
                while ((strLine = br.readLine()) != null)
                    profile += strLine + "\n";

                in.close();

                // apply the profile
                buttonView.clearButtons();
                applyLayout(profile);
            } catch (IOException | NumberFormatException e) {
            }
        } else
            showToast(getString(R.string.profile_storage), Toast.LENGTH_LONG);
    }

    /**
     * Removes both files of a profile. The boolean from each delete is not checked, so a file that
     * could not be removed gives no message.
     */
    public void deleteProfile(String fileName) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // delete map file
            File mapFile = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/" + fileName + ".map");
            mapFile.delete();

            // delete background file, if it exists
            File bgFile = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/" + fileName + ".jpg");
            if (bgFile.exists())
                bgFile.delete();
        } else
            showToast(getString(R.string.profile_storage), Toast.LENGTH_LONG);
    }

    /**
     * Opens or closes the menu the same way the menu key does.
     */
    public void onDoubleTap() {
        toggleMenu();
    }

    /**
     * The panel is anchored to buttonView when shown.
     */
    public void toggleMenu() {
        if(menuPanel.isShowing())
            menuPanel.dismiss();
        else
            menuPanel.show(buttonView);
    }

    /**
     * Lists saved profiles by name; a tap loads it. Import opens the folder browser at the root of
     * external storage. Cancel just closes.
     */
    public void showLoadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.profile_load));
        // Each name is passed unchanged to loadProfile, which adds ".jpg" and ".map" itself.
        final String[] names = FileUtils.listProfiles(this, ".map");
        builder.setItems(
                names,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadProfile(names[which]);
                    }
                }
        );
        builder.setPositiveButton(
                getString(R.string.import_),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        browseFolder(Environment.getExternalStorageDirectory());
                    }
                }
        );
        builder.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
        );
        builder.show();
    }

    /**
     * Picking an existing name goes through confirmOverwriteProfile, while New asks for a name
     * first.
     */
    public void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.profile_save_as));
        final String[] names = FileUtils.listProfiles(this, ".map");
        builder.setItems(
                names,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmOverwriteProfile(names[which]);
                    }
                }
        );
        builder.setNeutralButton(
                getString(R.string.new_),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showNewProfileDialog();
                    }
                }
        );
        builder.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
        );
        builder.show();
    }

    /**
     * A tapped name is confirmed before deletion.
     */
    public void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.profile_delete));
        final String[] names = FileUtils.listProfiles(this, ".map");
        builder.setItems(
                names,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDeleteProfile(names[which]);
                    }
                }
        );
        builder.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
        );
        builder.show();
    }

    /**
     * Asks for a profile name in a single-line field. Surrounding spaces are trimmed. An empty
     * name shows a toast and reopens this dialog. A name already in the profile list goes through
     * the overwrite confirmation; any other name is saved directly.
     */
    public void showNewProfileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.profile_new_name));
        final EditText input = new EditText(this);
        input.setSingleLine();
        builder.setView(input);
        builder.setPositiveButton(
                getString(R.string.save),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString().trim();
                        if (name.length() == 0) {
                            showToast(getString(R.string.profile_enter_name), Toast.LENGTH_LONG);
                            showNewProfileDialog();
                        } else if (Arrays.asList(FileUtils.listProfiles(SixaxisLayoutActivity.this, ".map")).contains(name))
                            confirmOverwriteProfile(name);
                        else
                            saveProfile(name);
                    }
                }
        );
        builder.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
        );
        builder.show();
    }

    /**
     * Writes the layout in the text format applyLayout reads, one line per button with
     * space-separated tokens. When a background is set, a "#background: null" line with
     * orientation and margins comes first; the image itself lives in a separate file.
     * Percent-style fields are written back as fractions, for example a sensitivity of 35 becomes
     * 0.35, so reading and writing must keep the same token order and scaling.
     */
    public String serializeLayout() {
        String layoutString = new String();

        // write background image parameters
        if (backgroundUri != null)
            layoutString += "#background: null"
                    + " " + buttonView.orientation
                    + " " + buttonView.marginLeft
                    + " " + buttonView.marginRight
                    + " " + buttonView.marginTop
                    + " " + buttonView.marginBottom + "\n";

        // write buttons parameters
        for (TouchZone button : buttonView.getButtonList()) {
            switch (button.getType()) {
                case ANALOG:
                    // Analog: name, x, y, radius, relative, sensitivity, dead zone, wrap, delay,
                    // swap, invertX, invertY, exponent; all thirteen tokens are written, so a
                    // saved line always fills every optional field applyLayout checks for.
                    layoutString += button.inputName + " " +
                            button.centerX + " " +
                            button.centerY + " " +
                            button.radius + " " +
                            (button.relative ? 1 : 0) + " " +
                            button.sensitivity / 100.0f + " " +
                            button.deadZone / 100.0f + " " +
                            (button.wrap ? 1 : 0) + " " +
                            button.delay + " " +
                            (button.swap ? 1 : 0) + " " +
                            (button.invertX ? 1 : 0) + " " +
                            (button.invertY ? 1 : 0) + " " +
                            (button.exponential / 100.0f) * 5.0f + "\n";
                    break;
                case DIGITAL:
                    // Digital: name, x, y, mode, swipe distance as a fraction, double tap flag,
                    // delay scaled by 60 / 100.
                    layoutString += button.inputName + " " +
                            button.centerX + " " +
                            button.centerY + " " +
                            button.mode + " " +
                            button.swipeDistance / 100.0f + " " +
                            (button.doubleTap ? 1 : 0) + " " +
                            (button.doubleTapDelay / 100.0f) * 60.0f + "\n";
                    break;
                case DPAD:
                    // Dpad: name, x, y, radius, drag flag, drag delay as written, with no scaling.
                    layoutString += button.inputName + " " +
                            button.centerX + " " +
                            button.centerY + " " +
                            button.radius + " " +
                            (button.drag ? 1 : 0) + " " +
                            button.dragDelay + "\n";
                    break;
            }
        }

        return layoutString;
    }

    /**
     * Handles the two results started from the menu. Request 101 takes the picked image as the new
     * background. Request 102 copies the edited orientation and margins back into the view.
     * Cancelled results change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == RESULT_OK) {
            backgroundUri = data.getData();
            // Marks the image as not yet stored, so the next saveProfile re-encodes it into the
            // profile's ".jpg". The flag stays set even if decoding fails below.
            newBackground = true;
            try {
                Bitmap bitmap = loadBitmap(backgroundUri);
                buttonView.setBackgroundImage(bitmap);
            } catch (FileNotFoundException e) {
                showToast(getString(R.string.layout_find_background), Toast.LENGTH_LONG);
            } catch (IOException e) {
                showToast(getString(R.string.layout_load_background), Toast.LENGTH_LONG);
            }
        } else if (requestCode == 102 && resultCode == RESULT_OK) {
            // Each missing extra falls back to 0.
            buttonView.orientation = data.getIntExtra("orientation", 0);
            buttonView.marginLeft = data.getIntExtra("offsetLeft", 0);
            buttonView.marginRight = data.getIntExtra("offsetRight", 0);
            buttonView.marginTop = data.getIntExtra("offsetTop", 0);
            buttonView.marginBottom = data.getIntExtra("offsetBottom", 0);
        }
    }

    /**
     * Answers the storage request made in onCreate. If the first result is a denial, a dialog
     * explains why storage is needed, and its OK button closes the activity. When results are
     * empty, nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.important))
                    .setMessage(R.string.storage_permission)
                    .setPositiveButton(
                            R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }
                    )
                    .show();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu. Otherwise it asks before leaving, since leaving does not
        // save the layout.
        if(menuPanel.isShowing())
            toggleMenu();
        else
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.layout_exit))
                .setMessage(getString(R.string.layout_unsaved))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(
                    android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The qualified super call runs the normal back handling of this
                            // activity from inside the listener, which finishes it.
                            SixaxisLayoutActivity.super.onBackPressed();
                        }
                    }
                ).create().show();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Storage access is asked for on every start where it is not granted. The layout is still
        // built while the request is pending, and a denial is handled in
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1234);

        setContentView(R.layout.button_layout);

        // initialize user interface elements
        buttonView = (SixaxisButtonView) findViewById(R.id.button_view);
        // The view receives the activity, so the view can reach the activity's public methods.
        buttonView.setActivity(this);

        // The panel closes after each choice. It uses three columns in portrait and four in
        // landscape.
        menuPanel = new MenuPanel(this, this, getLayoutInflater());
        menuPanel.setDismissOnSelect(true);
        menuPanel.setColumns(3);
        menuPanel.setLandscapeColumns(4);
        buildMenu();
    }

    /**
     * Builds a settings dialog for ids 1 to 3, only while a button is selected, and registers this
     * activity as its dismiss listener so onDismiss can copy the values back. Other ids, or no
     * selection, go to the default handling. Managed dialogs are built once per id and then
     * reused, with onPrepareDialog filling them before each display.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 1:
                if (buttonView.getSelectedButton() != null) {
                    dialog = new AnalogSettingsDialog(this);
                    dialog.setOnDismissListener(this);
                } else
                    return super.onCreateDialog(id);

                break;

            case 2:
                if (buttonView.getSelectedButton() != null) {
                    dialog = new DigitalSettingsDialog(this);
                    dialog.setOnDismissListener(this);
                } else
                    return super.onCreateDialog(id);
                break;

            case 3:
                if (buttonView.getSelectedButton() != null) {
                    dialog = new DpadSettingsDialog(this);
                    dialog.setOnDismissListener(this);
                } else
                    return super.onCreateDialog(id);
                break;

            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copies the settings back into the selected button when a settings dialog closes, the reverse
     * of onPrepareDialog. The type checks pick which field set applies. The selected button is
     * expected to be non-null at this point, as it was when the dialog opened.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialog instanceof AnalogSettingsDialog) {
            AnalogSettingsDialog analogSettingsDialog = (AnalogSettingsDialog) dialog;
            TouchZone selectedButton = buttonView.getSelectedButton();
            selectedButton.relative = analogSettingsDialog.isRelative();
            selectedButton.wrap = analogSettingsDialog.isWrap();
            selectedButton.swap = analogSettingsDialog.isSwap();
            selectedButton.invertX = analogSettingsDialog.isInvertX();
            selectedButton.invertY = analogSettingsDialog.isInvertY();
            selectedButton.sensitivity = analogSettingsDialog.getSensitivity();
            selectedButton.deadZone = analogSettingsDialog.getDeadZone();
            selectedButton.delay = analogSettingsDialog.getDelay();
            selectedButton.exponential = analogSettingsDialog.getExponential();
        } else if (dialog instanceof DigitalSettingsDialog) {
            DigitalSettingsDialog digitalSettingsDialog = (DigitalSettingsDialog) dialog;
            TouchZone selectedButton = buttonView.getSelectedButton();
            selectedButton.mode = digitalSettingsDialog.getMode();
            selectedButton.swipeDistance = digitalSettingsDialog.getSwipeDistance();
            selectedButton.doubleTap = digitalSettingsDialog.isDoubleTap();
            selectedButton.doubleTapDelay = digitalSettingsDialog.getDoubleTapDelay();
        } else if (dialog instanceof DpadSettingsDialog) {
            DpadSettingsDialog dpadSettingsDialog = (DpadSettingsDialog) dialog;
            TouchZone selectedButton = buttonView.getSelectedButton();
            selectedButton.drag = dpadSettingsDialog.isDrag();
            selectedButton.dragDelay = dpadSettingsDialog.getDragDelay();
        }
    }

    /**
     * The menu key toggles the panel and is consumed; all other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // toggle menu
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            toggleMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fills a reused settings dialog with the selected button's current values before each
     * display, so the dialog shows that button and not the one it was last opened for.
     * Sensitivity, dead zone, exponent, swipe distance and double-tap delay are passed in their
     * internal hundredths form.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 1:
                TouchZone analogButton = buttonView.getSelectedButton();
                AnalogSettingsDialog analogSettingsDialog = (AnalogSettingsDialog) dialog;
                analogSettingsDialog.setRelative(analogButton.relative);
                analogSettingsDialog.setWrap(analogButton.wrap);
                analogSettingsDialog.setSwap(analogButton.swap);
                analogSettingsDialog.setInvertX(analogButton.invertX);
                analogSettingsDialog.setInvertY(analogButton.invertY);
                analogSettingsDialog.setSensitivity(analogButton.sensitivity);
                analogSettingsDialog.setDeadZone(analogButton.deadZone);
                analogSettingsDialog.setDelay(analogButton.delay);
                analogSettingsDialog.setExponential(analogButton.exponential);
                break;

            case 2:
                TouchZone digitalButton = buttonView.getSelectedButton();
                DigitalSettingsDialog digitalSettingsDialog = (DigitalSettingsDialog) dialog;
                digitalSettingsDialog.setMode(digitalButton.mode);
                digitalSettingsDialog.setSwipeDistance(digitalButton.swipeDistance);
                digitalSettingsDialog.setDoubleTap(digitalButton.doubleTap);
                digitalSettingsDialog.setDoubleTapDelay(digitalButton.doubleTapDelay);
                break;

            case 3:
                TouchZone dpadButton = buttonView.getSelectedButton();
                DpadSettingsDialog dpadSettingsDialog = (DpadSettingsDialog) dialog;
                dpadSettingsDialog.setDrag(dpadButton.drag);
                dpadSettingsDialog.setDragDelay(dpadButton.dragDelay);
                break;

            default:
                super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Rebuilds the layout after the activity is recreated, for example on rotation, from the state
     * written in onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The URI has to be restored before applyLayout runs, because applyLayout takes the image
        // for a "#background:" line from the URI held before the call.
        CharSequence uri = savedInstanceState.getCharSequence("uri");
        if (uri != null && uri.length() > 0) {
            backgroundUri = Uri.parse(uri.toString());
            newBackground = savedInstanceState.getBoolean("new");
        }

        // The saved text is applied on top of whatever buttons the view already holds; no clear is
        // done here.
        applyLayout(savedInstanceState.getCharSequence("profile").toString());
    }

    /**
     * Keeps the layout as its serialized text plus the background URI and its not-yet-saved flag.
     * The URI and flag are stored only when a background is set, and then restore finds the
     * "#background:" line that serializeLayout wrote.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (backgroundUri != null) {
            outState.putCharSequence("uri", backgroundUri.toString());
            outState.putBoolean("new", newBackground);
        }
        outState.putCharSequence("profile", serializeLayout());
    }
}
