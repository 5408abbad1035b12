package com.lormevio.accounting.net;

import com.jsoniter.JsonIterator;
import com.jsoniter.output.JsonStream;
import com.jsoniter.spi.Config;
import com.jsoniter.spi.TypeLiteral;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converter reading and writing JSON with jsoniter, so the response models' jsoniter
 * annotations apply.
 */
public final class JsoniterConverterFactory extends Converter.Factory {
    /**
     * Every request body is sent as UTF-8 JSON.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

    private final Config config;

    private JsoniterConverterFactory(Config config) {
        this.config = config;
    }

    public static JsoniterConverterFactory create(Config config) {
        return new JsoniterConverterFactory(config);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Built once per type when Retrofit asks, then reused for every call of that endpoint.
        final TypeLiteral<?> typeLiteral = TypeLiteral.create(type);
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody body) throws IOException {
                try {
                    // The whole body is read into memory before parsing.
                    return JsonIterator.deserialize(config, body.bytes(), typeLiteral);
                } finally {
                    // Closed in finally, so the connection is released even when parsing throws.
                    body.close();
                }
            }
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        return new Converter<Object, RequestBody>() {
            @Override
            public RequestBody convert(Object value) {
                // Uses the same config as reading, so requests and responses follow the same
                // binding rules.
                return RequestBody.create(JSON, JsonStream.serialize(config, value));
            }
        };
    }
}
