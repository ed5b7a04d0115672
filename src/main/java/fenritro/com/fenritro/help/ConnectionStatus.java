package fenritro.com.fenritro.help;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. It shows nothing, because it is also called
 * on worker threads.
 */
public class ConnectionStatus {

    private Context context;

    public ConnectionStatus(Context context) {
        this.context = context;
    }

    public boolean isconnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
