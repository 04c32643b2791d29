package br.com.dalvero.biometricfacevalidator;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Builds a Context whose resources use a given language, such as "pt-BR", "pt_BR" or "en".
 */
public class LocaleHelper {

    public static Context setLocale(Context context, String localeString) {
        Locale locale = Locale.forLanguageTag(localeString.replace('_', '-'));
        Locale.setDefault(locale);

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
