/*
 * Supplies list rows for a list of Profile objects, each row showing the profile's application
 * icon, its name and an enabled check box. The adapter keeps the caller's list reference, so
 * changes made to that list show once notifyDataSetChanged is called. One listener serves every
 * row's check box: it reads the Profile from the box's tag, sets its enabled flag, saves all
 * profiles through FileUtils and refreshes the rows.
 */
package com.norlanor.sixaxiscontroller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ProfileAdapter extends BaseAdapter {

   private Context mContext;
   /**
    * Raw list; getView casts each element to Profile, so it must hold only Profile objects.
    */
   private List mListProfile;

   public ProfileAdapter(Context context, List listProfile) {
      mContext = context;
      mListProfile = listProfile;
   }
   
   @Override
   public int getCount() {
      return mListProfile.size();
   }

   @Override
   public Object getItem(int position) {
      return mListProfile.get(position);
   }

   @Override
   public long getItemId(int position) {
      // The position doubles as the id, so an id follows list order rather than a particular
      // profile.
      return position;
   }

   @Override
   public View getView(int position, View view, ViewGroup parent) {
      Profile entry  = (Profile)mListProfile.get(position);
      
      // Inflate custom layout
      if (view == null)
         view = LayoutInflater.from(mContext).inflate(R.layout.profile_item, null);

      // Get references to fields in custom layout
      ImageView icon = (ImageView) view.findViewById(R.id.profile_icon);
      TextView name = (TextView) view.findViewById(R.id.profile_name);
      CheckBox enabler = (CheckBox) view.findViewById(R.id.profile_enabled);

      // Set the icon
      try {
         // Looks up the installed application by its package name; when no such package is found,
         // the generic add icon is shown instead.
         ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(entry.applicationName, 0);
         icon.setImageDrawable(appInfo.loadIcon(mContext.getPackageManager()));
      } catch (PackageManager.NameNotFoundException e) {
         icon.setImageResource(android.R.drawable.ic_menu_add);
      }

      // Set the name
      name.setText(entry.name);

      // Set the enabler status
      enabler.setOnCheckedChangeListener(null);
      // The listener was removed just above so that setting the state of a recycled row does not
      // fire it with the previous row's tag, which would save a change the user never made.
      enabler.setChecked(entry.isEnabled);
      // The tag carries this row's Profile, which is how the shared listener knows which entry to
      // change.
      enabler.setTag(entry);
      enabler.setOnCheckedChangeListener(checkChangeListener);

      return view;
   }

   private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
         Profile entry = (Profile) buttonView.getTag();
         entry.isEnabled = isChecked;

         // Save the change
         FileUtils.saveProfiles(mContext);
         notifyDataSetChanged(); // saving sorts the list: the rows show its new order
      }
   };
}
