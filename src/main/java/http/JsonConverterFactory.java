package http;

import retrofit2.Converter;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Reads and writes the API's JSON bodies with Gson.
 */
public final class JsonConverterFactory {
    private JsonConverterFactory() {
    }

    public static Converter.Factory provideJsonConverter() {
        return GsonConverterFactory.create();
    }
}
