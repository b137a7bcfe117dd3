package com.almetix.uniplugin_iapppdf.net;

import com.almetix.uniplugin_iapppdf.entity.BaseEntity;
import com.almetix.uniplugin_iapppdf.entity.UploadEntity;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * Cloud document server calls. Each sends the document as the multipart part "file" and the text
 * parts in the map: "token" always, "convertType" (Pdf2Ofd or Ofd2Pdf) for a conversion, "id" for a
 * replacement.
 */
public interface ApiService {

    @Multipart
    @POST("doc/convert")
    Call<BaseEntity> uploadAndConvertDoc(@Part MultipartBody.Part file, @PartMap Map<String, RequestBody> params);

    @Multipart
    @POST("doc/upload")
    Call<UploadEntity> uploadFile3(@Part MultipartBody.Part file, @PartMap Map<String, RequestBody> params);

    @Multipart
    @POST("doc/upload")
    Call<UploadEntity> uploadFile4(@Part MultipartBody.Part file, @PartMap Map<String, RequestBody> params);

    @Multipart
    @POST("doc/replace")
    Call<BaseEntity> replaceFile(@Part MultipartBody.Part file, @PartMap Map<String, RequestBody> params);
}
