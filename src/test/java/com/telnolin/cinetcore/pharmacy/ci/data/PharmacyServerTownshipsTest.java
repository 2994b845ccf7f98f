package com.telnolin.cinetcore.pharmacy.ci.data;

import static org.junit.Assert.assertEquals;

import com.telnolin.cinetcore.pharmacy.ci.models.ResponseTownship;

import org.junit.Test;

import app.pharmacy.ui.PharmacyApi;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import stub.server.PharmacyServer;

public class PharmacyServerTownshipsTest {
    @Test
    public void townshipsArriveThroughTheAppsApiAndNeedThePackageKey() throws Exception {
        PharmacyServer server = PharmacyServer.start(8765);
        try {
            PharmacyApi api = new Retrofit.Builder().baseUrl("http://127.0.0.1:8765/")
                    .addConverterFactory(GsonConverterFactory.create()).build().create(PharmacyApi.class);
            ResponseTownship ok = api.fetchTownships("v2", "com.telnolin.cinetcore.pharmacy.ci").execute().body();
            assertEquals(1, ok.response);
            assertEquals(5, ok.townships.size());
            assertEquals("Cocody", ok.townships.get(0).name);
            assertEquals(1, ok.townships.get(0).id);
            assertEquals(0, api.fetchTownships("v2", "com.example.pharmacy").execute().body().response);
        } finally {
            server.stop();
        }
    }
}
