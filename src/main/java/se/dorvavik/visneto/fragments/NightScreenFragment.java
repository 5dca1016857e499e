/*
 * Dims the window to zero brightness while showing a full-screen tap target, and restores normal
 * brightness when its view goes away. Tapping pops the back stack, which tears the view down;
 * onDestroyView then undoes the dimming and notifies the optional listener.
 */
package se.dorvavik.visneto.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import se.dorvavik.visneto.R;

public class NightScreenFragment extends Fragment {
    private DestroyViewListener destroyViewListener;

    public NightScreenFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
        // 0 sets the darkest level for this activity's window only.
        attributes.screenBrightness = 0f;
        getActivity().getWindow().setAttributes(attributes);

        View view = inflater.inflate(R.layout.layout_night_screen, container, false);
        view.findViewById(R.id.night_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        final WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
        // -1 removes the override so the system brightness applies again; this runs however the
        // fragment is removed, not only after a tap.
        attributes.screenBrightness = -1f;
        getActivity().getWindow().setAttributes(attributes);

        // Called after brightness is restored; having no listener is allowed.
        if (destroyViewListener != null) {
            destroyViewListener.viewDestroyed();
        }
    }

    public void setDestroyViewListener(DestroyViewListener destroyViewListener) {
        this.destroyViewListener = destroyViewListener;
    }

    public interface DestroyViewListener {
        void viewDestroyed();
    }
}
