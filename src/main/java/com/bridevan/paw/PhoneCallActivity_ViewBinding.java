/*
 * Wires PhoneCallActivity's answer and hangup buttons and callInfo text to views found under a
 * root view, routing clicks to onAnswerClicked and onHangupClicked; unbind undoes every step.
 */
package com.bridevan.paw;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;


/**
 * Binding of the answer and hangup buttons and call info text of PhoneCallActivity.
 */
public class PhoneCallActivity_ViewBinding {
  private PhoneCallActivity target;

  private View answerButtonView;
  private View hangupButtonView;

  @UiThread
  public PhoneCallActivity_ViewBinding(PhoneCallActivity target) {
    // Uses the window's decor view as root, so the activity's content must already be set or the
    // lookups find nothing.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PhoneCallActivity_ViewBinding(final PhoneCallActivity target, View source) {
    this.target = target;

    // The button views are kept in fields so unbind can detach their listeners.
    View view;
    view = source.findViewById(R.id.answer);
    target.answer = (Button) view;
    answerButtonView = view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View p0) {
        target.onAnswerClicked();
      }
    });
    view = source.findViewById(R.id.hangup);
    target.hangup = (Button) view;
    hangupButtonView = view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View p0) {
        target.onHangupClicked();
      }
    });
    target.callInfo = (TextView) source.findViewById(R.id.callInfo);
  }

  @CallSuper
  public void unbind() {
    PhoneCallActivity target = this.target;
    // A second unbind throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.answer = null;
    target.hangup = null;
    target.callInfo = null;

    // Detaching the listeners stops later clicks from reaching the now-unbound activity.
    answerButtonView.setOnClickListener(null);
    answerButtonView = null;
    hangupButtonView.setOnClickListener(null);
    hangupButtonView = null;
  }
}
