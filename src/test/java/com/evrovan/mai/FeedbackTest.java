/*
 * Drives the feedback screen against a local coupon server. setUp starts the backend before
 * building the activity, so every test meets a running server. fill types both fields and then
 * taps commit. Each test then checks what reached the server's feedbacks list, which toast was
 * shown, or whether the fragment tagged "okdialog" is present. text reads a field back to check
 * whether it was cleared or kept.
 */
package com.evrovan.mai;

import android.widget.EditText;

import com.evrovan.mai.fragment.SuccessDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import server.CouponServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * The server's feedbacks list is read and never reset here, so tests compare against its last
     * entry or against its size at the start.
     */
    private CouponServer server;
    private FeedbackActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    /** Valid feedback is posted, the success dialog shows and both fields are cleared. */
    @Test
    public void submitPostsFeedbackAndShowsSuccess() throws Exception {
        fill("页面加载有点慢", "13800138000");
        assertTrue(Backend.waitUntil(() -> activity.getSupportFragmentManager()
                .findFragmentByTag("okdialog") instanceof SuccessDialogFragment));
        // The list may still hold posts from earlier tests, so only the newest entry belongs to
        // this one.
        Map<String, String> form = server.feedbacks.get(server.feedbacks.size() - 1);
        assertEquals("页面加载有点慢", form.get("contents"));
        assertEquals("13800138000", form.get("tel"));
        assertEquals("", text(R.id.content));
        assertEquals("", text(R.id.phone));
    }

    /** Rule: empty content, empty phone and a phone not 11 long are refused, each with its toast, and nothing is posted. */
    @Test
    public void invalidInputIsRefusedWithToast() throws Exception {
        // Counting first lets the final check ignore posts that other tests made.
        int before = server.feedbacks.size();
        fill("", "13800138000");
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
        fill("建议", "");
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        // A 10-digit number here and a 12-digit one next test the 11-digit rule from both sides.
        fill("建议", "1380013800");
        assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast());
        fill("建议", "138001380001");
        assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast());
        // The pause gives a post that any of the four taps wrongly sent time to arrive before the
        // count is compared.
        Backend.settle(300);
        assertEquals(before, server.feedbacks.size());
    }

    /** A post that fails (the server answers an error status, or it is cancelled by leaving the screen while it is pending) shows the failure toast; a rejected post keeps what was typed. */
    @Test
    public void failedSubmitShowsFailureToast() throws Exception {
        Backend.down(503, () -> {
            fill("建议", "13800138000");
            assertTrue(Backend.waitUntil(() -> "提交失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast())));
        });
        // The failure path must not also show the success dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("okdialog"));
        assertEquals("建议", text(R.id.content));
        ShadowToast.reset();

        // Starts a new post outside the error window, then leaves the screen at once so that the
        // pending request ends by cancellation rather than by a reply.
        activity.findViewById(R.id.commit).performClick();
        activity.findViewById(R.id.back_icon).performClick();
        assertTrue(Backend.waitUntil(() -> "提交失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * Both fields are set before the click, so validation sees the pair being tested and not
     * values left from an earlier call.
     */
    private void fill(String content, String phone) {
        ((EditText) activity.findViewById(R.id.content)).setText(content);
        ((EditText) activity.findViewById(R.id.phone)).setText(phone);
        activity.findViewById(R.id.commit).performClick();
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
