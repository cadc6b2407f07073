package com.evlevik.djremix.telolet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * The share action: offers the activities that take the share intent, most used first (from the
 * ActivityChooserModel of the history file), starts the chosen one and records the choice. In the
 * action bar it is a "Share" button that lists the targets; in the overflow menu, a submenu.
 */
public class ShareActionProvider extends ActionProvider
{
  private final Context mContext;
  private String mShareHistoryFileName;

  public ShareActionProvider(Context context)
  {
    super(context);
    this.mContext = context;
  }

  public void setShareHistoryFileName(String shareHistoryFileName)
  {
    this.mShareHistoryFileName = shareHistoryFileName;
  }

  public void setShareIntent(Intent shareIntent)
  {
    ActivityChooserModel.get(this.mContext, this.mShareHistoryFileName).setIntent(shareIntent);
  }

  @Override
  public View onCreateActionView()
  {
    TextView button = new TextView(this.mContext, null, com.actionbarsherlock.R.attr.actionButtonStyle);
    button.setText(R.string.menu_share);
    button.setGravity(Gravity.CENTER);
    button.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        final ResolveInfo[] targets = targets();
        CharSequence[] labels = new CharSequence[targets.length];
        for (int i = 0; i < targets.length; i++)
          labels[i] = targets[i].loadLabel(ShareActionProvider.this.mContext.getPackageManager());
        new AlertDialog.Builder(ShareActionProvider.this.mContext).setTitle(R.string.menu_share)
          .setItems(labels, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              share(targets[which]);
            }
          }).show();
      }
    });
    return button;
  }

  @Override
  public boolean hasSubMenu()
  {
    return true;
  }

  @Override
  public void onPrepareSubMenu(SubMenu subMenu)
  {
    subMenu.clear();
    PackageManager packageManager = this.mContext.getPackageManager();
    ResolveInfo[] targets = targets();
    for (int i = 0; i < targets.length; i++) {
      final ResolveInfo target = targets[i];
      subMenu.add(0, i, i, target.loadLabel(packageManager)).setIcon(target.loadIcon(packageManager))
        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
          @Override
          public boolean onMenuItemClick(MenuItem item)
          {
            share(target);
            return true;
          }
        });
    }
  }

  /** The activities that take the share intent, in the model's order. */
  private ResolveInfo[] targets()
  {
    ActivityChooserModel model = ActivityChooserModel.get(this.mContext, this.mShareHistoryFileName);
    ResolveInfo[] targets = new ResolveInfo[model.getActivityCount()];
    for (int i = 0; i < targets.length; i++)
      targets[i] = model.getActivity(i);
    return targets;
  }

  /** Records the choice (which re-sorts the model) and starts the target with the share intent. */
  private void share(ResolveInfo target)
  {
    ActivityChooserModel model = ActivityChooserModel.get(this.mContext, this.mShareHistoryFileName);
    this.mContext.startActivity(model.chooseActivity(model.getActivityIndex(target)));
  }
}
