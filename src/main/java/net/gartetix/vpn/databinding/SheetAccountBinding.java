/*
 * Binds the sheet_account layout: a ScrollView root with twelve required children. These are five
 * AppCompatButtons, two LinearLayout rows, and five text views. Both inflate overloads inflate the
 * tree and hand it to bind. bind checks the children in field order and stops at the first one
 * absent, turning its id into a resource name for the thrown exception. Only when all twelve are
 * present does it call the private constructor, so every field of an instance is a non-null view
 * fixed for its lifetime.
 */
package net.gartetix.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.gartetix.vpn.R;

public final class SheetAccountBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final AppCompatButton btnBurn;

  @NonNull
  public final AppCompatButton btnBuy;

  @NonNull
  public final AppCompatButton btnCancelRenewal;

  @NonNull
  public final AppCompatButton btnLogout;

  @NonNull
  public final AppCompatButton btnRefund;

  /**
   * The rows are bound as LinearLayout, so the layout must declare them with that type, or the
   * assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final LinearLayout rowDevices;

  @NonNull
  public final LinearLayout rowPhrase;

  @NonNull
  public final TextView tvAccountTitle;

  @NonNull
  public final TextView tvDevicesValue;

  @NonNull
  public final TextView tvPaidUntil;

  @NonNull
  public final TextView tvPlan;

  @NonNull
  public final TextView tvSheetSupportId;

  /**
   * Private and reached only from bind after all twelve lookups succeed, which keeps every field
   * non-null.
   */
  private SheetAccountBinding(@NonNull ScrollView rootView, @NonNull AppCompatButton btnBurn,
      @NonNull AppCompatButton btnBuy, @NonNull AppCompatButton btnCancelRenewal,
      @NonNull AppCompatButton btnLogout, @NonNull AppCompatButton btnRefund,
      @NonNull LinearLayout rowDevices, @NonNull LinearLayout rowPhrase,
      @NonNull TextView tvAccountTitle, @NonNull TextView tvDevicesValue,
      @NonNull TextView tvPaidUntil, @NonNull TextView tvPlan, @NonNull TextView tvSheetSupportId) {
    this.rootView = rootView;
    this.btnBurn = btnBurn;
    this.btnBuy = btnBuy;
    this.btnCancelRenewal = btnCancelRenewal;
    this.btnLogout = btnLogout;
    this.btnRefund = btnRefund;
    this.rowDevices = rowDevices;
    this.rowPhrase = rowPhrase;
    this.tvAccountTitle = tvAccountTitle;
    this.tvDevicesValue = tvDevicesValue;
    this.tvPaidUntil = tvPaidUntil;
    this.tvPlan = tvPlan;
    this.tvSheetSupportId = tvSheetSupportId;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; the root joins it through addView when
    // attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.sheet_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetAccountBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Checks run in field order, starting with btnBurn. If btnLogout and tvPlan are both
      // missing, the message names btnLogout, since its check comes first.
      id = R.id.btnBurn;
      AppCompatButton btnBurn = ViewBindings.findChildViewById(rootView, id);
      if (btnBurn == null) {
        break missingId;
      }

      id = R.id.btnBuy;
      AppCompatButton btnBuy = ViewBindings.findChildViewById(rootView, id);
      if (btnBuy == null) {
        break missingId;
      }

      id = R.id.btnCancelRenewal;
      AppCompatButton btnCancelRenewal = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelRenewal == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      AppCompatButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnRefund;
      AppCompatButton btnRefund = ViewBindings.findChildViewById(rootView, id);
      if (btnRefund == null) {
        break missingId;
      }

      id = R.id.rowDevices;
      LinearLayout rowDevices = ViewBindings.findChildViewById(rootView, id);
      if (rowDevices == null) {
        break missingId;
      }

      id = R.id.rowPhrase;
      LinearLayout rowPhrase = ViewBindings.findChildViewById(rootView, id);
      if (rowPhrase == null) {
        break missingId;
      }

      id = R.id.tvAccountTitle;
      TextView tvAccountTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountTitle == null) {
        break missingId;
      }

      id = R.id.tvDevicesValue;
      TextView tvDevicesValue = ViewBindings.findChildViewById(rootView, id);
      if (tvDevicesValue == null) {
        break missingId;
      }

      id = R.id.tvPaidUntil;
      TextView tvPaidUntil = ViewBindings.findChildViewById(rootView, id);
      if (tvPaidUntil == null) {
        break missingId;
      }

      id = R.id.tvPlan;
      TextView tvPlan = ViewBindings.findChildViewById(rootView, id);
      if (tvPlan == null) {
        break missingId;
      }

      id = R.id.tvSheetSupportId;
      TextView tvSheetSupportId = ViewBindings.findChildViewById(rootView, id);
      if (tvSheetSupportId == null) {
        break missingId;
      }

      // The cast requires the root to be a ScrollView, matching the type getRoot returns.
      return new SheetAccountBinding((ScrollView) rootView, btnBurn, btnBuy, btnCancelRenewal,
          btnLogout, btnRefund, rowDevices, rowPhrase, tvAccountTitle, tvDevicesValue, tvPaidUntil,
          tvPlan, tvSheetSupportId);
    }
    // id still holds the last id tried, which is the missing one, so the message names exactly
    // that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
