/*
 * Fragment that inflates R.layout.fragment_one and keeps its root view in masteview.
 */
package fenritro.com.fenritro.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fenritro.com.fenritro.R;

public class PostAReview extends Fragment {

    View masteview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        masteview = inflater.inflate(R.layout.fragment_one, container, false);
        return masteview;

    }
}
