/*
 * Binds the item_welcome_page layout, whose root is a ScrollView rather than a LinearLayout.
 * Inside it are three required text views: body, title and policy. inflate builds the tree and
 * passes it to bind, which finds each child by id in that order. bind wraps the children with the
 * root, or throws with the resource name of the first one missing.
 */
package net.gartetix.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.gartetix.vpn.R;

public final class ItemWelcomePageBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView tvPageBody;

  @NonNull
  public final TextView tvPageTitle;

  @NonNull
  public final TextView tvPolicy;

  private ItemWelcomePageBinding(@NonNull ScrollView rootView, @NonNull TextView tvPageBody,
      @NonNull TextView tvPageTitle, @NonNull TextView tvPolicy) {
    this.rootView = rootView;
    this.tvPageBody = tvPageBody;
    this.tvPageTitle = tvPageTitle;
    this.tvPolicy = tvPolicy;
  }

  /**
   * Covariant return type: callers get the ScrollView without casting.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWelcomePageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWelcomePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is separate from inflation: the parent only shapes layout params unless
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_welcome_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWelcomePageBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.tvPageBody;
      TextView tvPageBody = ViewBindings.findChildViewById(rootView, id);
      if (tvPageBody == null) {
        break missingId;
      }

      id = R.id.tvPageTitle;
      TextView tvPageTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPageTitle == null) {
        break missingId;
      }

      id = R.id.tvPolicy;
      TextView tvPolicy = ViewBindings.findChildViewById(rootView, id);
      if (tvPolicy == null) {
        break missingId;
      }

      // The root must be a ScrollView; a different root type fails this cast with
      // ClassCastException.
      return new ItemWelcomePageBinding((ScrollView) rootView, tvPageBody, tvPageTitle, tvPolicy);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
