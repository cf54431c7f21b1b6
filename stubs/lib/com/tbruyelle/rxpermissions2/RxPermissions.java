/*
 * Stand-in for RxPermissions (com.github.tbruyelle:rxpermissions), which no registry here serves:
 * requestEach asks for the permissions that are not held yet, through a headless fragment that
 * receives the answer, and emits one Permission for each.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {

    private static final String TAG = "RxPermissions";
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Permission> requestEach(final String... permissions) {
        List<Observable<Permission>> answers = new ArrayList<>();
        List<String> asked = new ArrayList<>();
        for (String permission : permissions) {
            // A permission revoked by policy is asked for here, while the library reports it as
            // denied without asking.
            if (isGranted(permission)) {
                answers.add(Observable.just(new Permission(permission, true, false)));
            } else {
                asked.add(permission);
            }
        }
        if (!asked.isEmpty()) {
            RequestFragment fragment = fragment();
            answers.add(fragment.subject.take(asked.size()));
            // Asks at once, when requestEach is called, while the library's requestEach asks only
            // when its result is subscribed to.
            fragment.requestPermissions(asked.toArray(new String[0]), 42);
        }
        return Observable.concat(answers);
    }

    private RequestFragment fragment() {
        FragmentManager manager = activity.getSupportFragmentManager();
        RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            manager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    /** Receives the answer to the request. */
    public static class RequestFragment extends Fragment {
        final PublishSubject<Permission> subject = PublishSubject.create();

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                subject.onNext(new Permission(permissions[i], granted, shouldShowRequestPermissionRationale(permissions[i])));
            }
        }
    }
}
