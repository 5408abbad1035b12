package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.net.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Writes a comment on a topic (TopicDetailActivity, TopicListActivity), or on a campaign after the
 * check-in of AddRecordActivity with its badge picture, and posts it with the topic comment API.
 */
public class PublishCommentActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_TOPIC_ID = "PARAM_TOPIC_ID";
    private static final String EXTRA_IMAGES = "PARAM_IMAGES";
    private static final String EXTRA_IS_ACTIVITY = "PARAM_IS_ACTIVITY";

    public static Intent createIntent(Context context, String topicId) {
        Intent intent = new Intent(context, PublishCommentActivity.class);
        intent.putExtra(EXTRA_TOPIC_ID, topicId);
        return intent;
    }

    /**
     * activityId travels as the topic id. isActivity makes commentType "1" when the comment is
     * posted.
     */
    public static Intent getStartIntent(Context context, String activityId, ArrayList<Uri> images, boolean isActivity) {
        Intent intent = createIntent(context, activityId);
        intent.putParcelableArrayListExtra(EXTRA_IMAGES, images);
        intent.putExtra(EXTRA_IS_ACTIVITY, isActivity);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_comment);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("发表评论");
        // Only the count is shown here. The pictures are read from their URIs when the comment is
        // sent.
        ArrayList<Uri> images = getIntent().getParcelableArrayListExtra(EXTRA_IMAGES);
        ((TextView) findViewById(R.id.comment_images)).setText(images == null || images.isEmpty() ? "" : images.size() + "张图片");
        findViewById(R.id.comment_publish).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String content = ((EditText) findViewById(R.id.comment_content)).getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showToast("请输入评论内容");
            return;
        }
        List<MultipartBody.Part> params = new ArrayList<>();
        params.add(MultipartBody.Part.createFormData("content", content));
        ArrayList<Uri> images = getIntent().getParcelableArrayListExtra(EXTRA_IMAGES);
        if (images != null) {
            // Unreadable images are skipped, so file names can have gaps. If image 1 fails,
            // image0.png and image2.png are sent.
            for (int i = 0; i < images.size(); i++) {
                byte[] bytes = readBytes(images.get(i));
                if (bytes == null) continue;
                // Every picture is labelled PNG, whatever its source format.
                params.add(MultipartBody.Part.createFormData("images", "image" + i + ".png",
                        RequestBody.create(MediaType.parse("image/png"), bytes)));
            }
        }
        // A missing extra means a plain topic comment, "0".
        String commentType = getIntent().getBooleanExtra(EXTRA_IS_ACTIVITY, false) ? "1" : "0";
        showProgressDialog();
        addSubscription(JZApp.getJzNetApi().postComment(
                MultipartBody.Part.createFormData("topicId", getIntent().getStringExtra(EXTRA_TOPIC_ID)),
                MultipartBody.Part.createFormData("commentType", commentType), params)
                .compose(JZApp.<ApiResponse<Object>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<Object>>() {
                    @Override
                    public void accept(ApiResponse<Object> response) throws Exception {
                        dismissProgressDialog();
                        if (response.isSuccess()) {
                            showToast("发表成功");
                            // The result code is TopicDetailActivity.REQUEST_CODE_PUBLISH, not
                            // RESULT_OK.
                            setResult(TopicDetailActivity.REQUEST_CODE_PUBLISH);
                            finish();
                        } else {
                            showToast(response.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        logger.d("postComment failed->", throwable);
                        showToast("发表失败，请检查网络");
                    }
                }));
    }

    private byte[] readBytes(Uri uri) {
        // try-with-resources closes the stream on every path. A null stream from the resolver and
        // any read error both return null.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            logger.d("read image failed->", e);
            return null;
        }
    }
}
