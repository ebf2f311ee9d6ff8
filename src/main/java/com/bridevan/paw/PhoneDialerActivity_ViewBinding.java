/*
 * Butter Knife binding that finds the phone number EditText under a root view and assigns it to
 * PhoneDialerActivity's field; unbind clears that field.
 */
package com.bridevan.paw;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PhoneDialerActivity_ViewBinding implements Unbinder {
  private PhoneDialerActivity target;

  @UiThread
  public PhoneDialerActivity_ViewBinding(PhoneDialerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PhoneDialerActivity_ViewBinding(PhoneDialerActivity target, View source) {
    this.target = target;

    // The description string names the field in Butter Knife's error when the view is missing or
    // of another type.
    target.phoneNumberInput = Utils.findRequiredViewAsType(source, R.id.phoneNumberInput, "field 'phoneNumberInput'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PhoneDialerActivity target = this.target;
    // Throws on a second unbind because target is cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.phoneNumberInput = null;
  }
}
