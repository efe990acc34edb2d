/*
 * The helpdesk's ticket API (v2) through Retrofit and RxJava2. Its address and API key are the
 * settings freshdesk.url and freshdesk.key (system properties).
 */
package com.obtazo.commonandroid.Freshdesk;

import android.content.ContentResolver;
import android.net.Uri;

import com.obtazo.commonandroid.Service.NeroFirebaseMessagingService;

import io.reactivex.Observable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;

/**
 * Holds one Retrofit Api made on the first getInstance call; the system properties are read only
 * then, so changing freshdesk.url or freshdesk.key afterwards doesn't change the existing
 * instance.
 */
public class TicketMethods {
    /** The group of this app's tickets; the ticket list shows only these. */
    public static final long GROUP_ID = 2043001283548L;

    interface Api {
        /**
         * Wrapped in Response so the caller gets the headers too:
         * FreshdeskHelper.getNextLinkQueryMap turns the Link header into the query map for the
         * next call.
         */
        @GET("api/v2/tickets")
        Observable<Response<List<TicketEntity>>> getTickets(@QueryMap Map<String, Object> query);

        /**
         * Multipart, because one request carries the form fields, any number of repeated tags[]
         * parts and the attachment files.
         */
        @Multipart
        @POST("api/v2/tickets")
        Observable<TicketEntity> createTicket(@Part List<MultipartBody.Part> parts);
    }

    private static TicketMethods instance;
    private final Api api;

    private TicketMethods() {
        // The key goes as the Basic user name with the literal X as password; the interceptor puts
        // the same Authorization header on every request of this client.
        String credentials = Credentials.basic(System.getProperty("freshdesk.key", "X"), "X");
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("Authorization", credentials).build()))
                .build();
        // Retrofit needs the base URL to end with a slash, since the endpoint paths are relative
        // to it.
        api = new Retrofit.Builder()
                .baseUrl(System.getProperty("freshdesk.url", "http://localhost:8089/"))
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Api.class);
    }

    public static synchronized TicketMethods getInstance() {
        if (null == instance) {
            instance = new TicketMethods();
        }
        return instance;
    }

    /** One page of tickets; the Response keeps the Link header of the next page. */
    public Observable<Response<List<TicketEntity>>> getTicketsObservable(Map<String, Object> query) {
        return api.getTickets(query);
    }

    /** Creates an open ticket of this app's group; the attachments are read when it subscribes. */
    public Observable<TicketEntity> createTicketObservable(ContentResolver resolver, String email, String subject,
                                                           String description, List<String> tags, List<Uri> attachments) {
        // Deferred, so the parts are built and the attachments read only on subscribe, on the
        // subscriber's scheduler; TicketCreationActivity subscribes on Schedulers.io, which keeps
        // the file reads off the main thread.
        return Observable.defer(() -> {
            List<MultipartBody.Part> parts = new ArrayList<>();
            parts.add(MultipartBody.Part.createFormData("email", email));
            parts.add(MultipartBody.Part.createFormData("subject", subject));
            parts.add(MultipartBody.Part.createFormData("description", description));
            // Status 2 is Open in TicketEntity.Status; with the group_id below, the ticket counts
            // among this app's tickets.
            parts.add(MultipartBody.Part.createFormData("status", "2"));
            parts.add(MultipartBody.Part.createFormData("priority", "1"));
            parts.add(MultipartBody.Part.createFormData("group_id", String.valueOf(GROUP_ID)));
            // Tags may be null; each tag becomes its own tags[] part.
            if (null != tags) {
                for (String tag : tags) {
                    parts.add(MultipartBody.Part.createFormData("tags[]", tag));
                }
            }
            for (Uri uri : attachments) {
                // Each file is read whole into the body; an exception here ends the deferred call,
                // so the Observable emits an error and no request is sent. The part's file name is
                // the Uri's last path segment.
                try (InputStream input = resolver.openInputStream(uri)) {
                    RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), NeroFirebaseMessagingService.readStream(input));
                    parts.add(MultipartBody.Part.createFormData("attachments[]", uri.getLastPathSegment(), body));
                }
            }
            return api.createTicket(parts);
        });
    }
}
