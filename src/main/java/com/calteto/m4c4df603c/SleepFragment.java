/*
 * Lets the user pick hours and minutes for a sleep timer and shows the time left as a running
 * countdown. The shared config owns the actual timer; this fragment only mirrors it with its own
 * CountDownTimer, started either from the picked values or, when the view is rebuilt while a timer
 * is set, from the config's remaining time. The button's text doubles as the state: "Stop" means a
 * countdown is showing, so each path that starts or ends one also calls hidePickers or showPickers
 * to keep the label in step.
 */
package com.calteto.m4c4df603c;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {

    View rootView;
    NumberPicker hours;
    NumberPicker minutes;
    Button timerBtn;

    ConfigSingleton config;

    TextView sleepTimer;
    TextView hourText;
    TextView minuteText;
    CountDownTimer countDownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sleep, container, false);
        hours = rootView.findViewById(R.id.hourPicker);
        minutes = rootView.findViewById(R.id.minutePicker);
        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);

        // Wrapping is off, so the hour wheel stays within 0 to 23 and the minute wheel within 0 to
        // 59 instead of rolling over from one end to the other.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = rootView.findViewById(R.id.sleepTimerView);

        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // A timer set earlier, for example before this view was destroyed, is resumed from what
        // the config says is left rather than from the pickers.
        if (config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branching on the label works because hidePickers sets it to Stop and showPickers
                // sets it back to Start whenever this view's countdown starts or ends.
                if (timerBtn.getText().toString().equals("Stop")) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();

                    // Both calls get the same total in milliseconds: 1 hour and 30 minutes gives
                    // 3,600,000 + 1,800,000 = 5,400,000.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());

                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });



        return rootView;
    }

    private void startTimer(long timeFor) {
        countDownTimer = new CountDownTimer(timeFor, 1000) {
            public void onTick(long millisUntilFinished) {
                // Each unit is the whole count minus what the larger unit already covers:
                // 3,725,000 ms gives 1 hour, 62 − 60 = 2 minutes and 3,725 − 3,720 = 5 seconds,
                // shown as 01:02:05.
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Clearing the field keeps onDestroyView from cancelling a finished timer, and
                // showPickers resets the button to Start.
                countDownTimer = null;

                showPickers();
            }
        }.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    public void showMsg() {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getContext());
        dlgAlert.setTitle("Sleep Timer Set");
        dlgAlert.setMessage("Your sleep timer has been set.");

        // just one button to dismiss
        dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //dismiss the dialog
            }
        });

        dlgAlert.create().show();
    }

    //The countdown of this view ends with it; onCreateView starts it again from the config's timer
    @Override
    public void onDestroyView() {
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
}
