/*
 * Binds the item_app layout, a LinearLayout row with a CheckBox, an ImageView and a TextView, to
 * typed fields. inflate creates the row and delegates to bind, which resolves the three views by
 * id and throws, naming the first one it cannot find.
 */
package net.gartetix.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.gartetix.vpn.R;

public final class ItemAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox appCheck;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final TextView appName;

  private ItemAppBinding(@NonNull LinearLayout rootView, @NonNull CheckBox appCheck,
      @NonNull ImageView appIcon, @NonNull TextView appName) {
    this.rootView = rootView;
    this.appCheck = appCheck;
    this.appIcon = appIcon;
    this.appName = appName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToParent false gives the row layout params from parent while
    // leaving it detached; with attachToParent true, parent must be non-null for the addView
    // below.
    View root = inflater.inflate(R.layout.item_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, used for the error message.
    int id;
    // appCheck is looked up first, so when none of the three views exists the message names
    // appCheck, not appIcon or appName.
    missingId: {
      id = R.id.appCheck;
      CheckBox appCheck = ViewBindings.findChildViewById(rootView, id);
      if (appCheck == null) {
        break missingId;
      }

      id = R.id.appIcon;
      ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.appName;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      // All three children exist at this point; a root that is not a LinearLayout still throws
      // ClassCastException on this cast.
      return new ItemAppBinding((LinearLayout) rootView, appCheck, appIcon, appName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
