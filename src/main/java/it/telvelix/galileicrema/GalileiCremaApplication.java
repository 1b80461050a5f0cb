package it.telvelix.galileicrema;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraHttpSender;
import org.acra.annotation.AcraToast;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

/**
 * This class initializes ACRA, a service that performs crash logs via HTTPS POST requests.
 */
@AcraCore(reportFormat = StringFormat.KEY_VALUE_LIST,
        sharedPreferencesName = "it.example.galileicrema")
@AcraHttpSender(uri = "https://crashreports.example/logreceiver.php",
        httpMethod = HttpSender.Method.POST)
@AcraToast(resText = R.string.crash_toast_text)
public class GalileiCremaApplication extends Application{

    /**
     * attachBaseContext runs before Application.onCreate, so ACRA is ready to catch crashes that
     * happen during startup.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // The following line triggers the initialization of ACRA
        ACRA.init(this);
    }
}
