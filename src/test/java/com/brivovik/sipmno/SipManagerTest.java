/*
 * Exercises SipManager directly. It covers choosing between the temporary, backup and live switch
 * settings when registering, and sending temporary headers on one re-registration only. It also
 * covers picking the output audio device, switching camera, and mapping call flags to type codes.
 * registerStatus starts SIP and returns the first SIP_REGISTRATION_STATUS event that start
 * produced, so each phase reads only its own result. The backup switch settings are written to the
 * preference store under the vimoSwitchIoError keys.
 */
package com.brivovik.sipmno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import com.facebook.react.bridge.JavaOnlyMap;
import com.vimolive.vimo.JsSide;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.AudioDevice;
import org.linphone.core.Core;
import org.linphone.core.PayloadType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import sipswitch.SipMessage;

/** Job 18: SipManager's rules for the switch, re-registration, audio routing, camera and call types. */
@RunWith(RobolectricTestRunner.class)
public class SipManagerTest {
    @Rule
    public final JsSide js = new JsSide();
    private final SipConfigPreference preference = SipConfigPreference.getPreference();

    private String registerStatus() throws Exception {
        int before = js.events("SIP_REGISTRATION_STATUS").size();
        js.promise("startSipWithConfiguration", false);
        JsSide.waitFor(() -> js.events("SIP_REGISTRATION_STATUS").size() > before);
        return (String) js.events("SIP_REGISTRATION_STATUS").get(before).get("status");
    }

    @Test
    public void callRegistrationTakesTheTempThenTheBackupThenTheLiveSwitch() throws Exception {
        shadowOf(js.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        JavaOnlyMap live = js.switchSettings();
        // The live settings point one port past the test switch, so the first success can only
        // come from the backup settings on js.port.
        live.putInt("sipPort", js.port + 1);
        js.promise("setConfigPreference", live);
        preference.addPreference("vimoSwitchIoErrorIp", "127.0.0.1");
        preference.addPreference("vimoSwitchIoErrorDomain", "switch.test");
        preference.addPreference("vimoSwitchIoErrorPort", js.port);
        preference.addPreference("vimoSwitchIoErrorPass", JsSide.PASSWORD);
        assertEquals("success", registerStatus());
        js.call("stopSipService", false, false);

        // Now the backup points at the wrong port too, so the second success must come from the
        // TCP switch given to setTCP.
        preference.addPreference("vimoSwitchIoErrorPort", js.port + 1);
        js.call("setTCP", true, "127.0.0.1", js.port);
        assertEquals("success", registerStatus());
        // With that switch, only G729 audio and VP8 video stay enabled.
        for (PayloadType codec : SipManager.getLinphoneCore().getAudioPayloadTypes()) {
            assertEquals(codec.getMimeType().equals("G729"), codec.enabled());
        }
        for (PayloadType codec : SipManager.getLinphoneCore().getVideoPayloadTypes()) {
            assertEquals(codec.getMimeType().equals("VP8"), codec.enabled());
        }
        js.call("stopSipService", false, false);

        js.call("setTCP", false, null, null);
        // With no TCP switch and no backup password, only the wrong live port is left, so
        // registration fails.
        preference.removePreference("vimoSwitchIoErrorPass");
        // Behind, the failure starts no restart that would outlive this test.
        js.setForeground(false);
        assertEquals("failure", registerStatus());
        assertEquals(4, js.sipSwitch.messages().size());
    }

    @Test
    public void doReregistrationSendsTheTemporaryHeadersOnce() throws Exception {
        js.register();
        // The header must go out on the next REGISTER only.
        SipConfiguration.getInstance().addTempXHeader("X-Call-Info", "call-1;127.0.0.5;5090");
        SipManager.getManager().doReregistration();
        JsSide.waitFor(() -> js.sipSwitch.messages().size() == 4);
        assertEquals("call-1;127.0.0.5;5090", js.sipSwitch.last("REGISTER").headers.get("X-Call-Info"));
        SipManager.getManager().doReregistration();
        // The sleep and the trivial wait give a second REGISTER time to arrive, yet the count must
        // still be four.
        Thread.sleep(100);
        JsSide.waitFor(() -> true);
        assertEquals(4, js.sipSwitch.messages().size());
    }

    @Test
    public void outputDeviceRulesPreferPlugInsOverTheEarpieceAndTheSpeakerWhenAsked() throws Exception {
        js.register();
        Core core = SipManager.getLinphoneCore();
        // This Bluetooth device can only record, so the earpiece stays the output.
        core.plugAudioDevice(new AudioDevice("BT mic", AudioDevice.Type.Bluetooth, AudioDevice.Capabilities.CapabilityRecord));
        assertEquals(AudioDevice.Type.Earpiece, core.getOutputAudioDevice().getType());
        core.plugAudioDevice(new AudioDevice("Headset", AudioDevice.Type.Headset, AudioDevice.Capabilities.CapabilityAll));
        core.plugAudioDevice(new AudioDevice("Car", AudioDevice.Type.Bluetooth, AudioDevice.Capabilities.CapabilityPlay));
        // The wired headset is chosen over the play-capable Bluetooth device plugged in after it.
        assertEquals("Headset", core.getOutputAudioDevice().getDriverName());
        SipManager.getManager().enableSpeaker(true);
        assertEquals(AudioDevice.Type.Speaker, core.getOutputAudioDevice().getType());
        SipManager.getManager().enableSpeaker(false);
        // Turning the speaker off returns to the plugged-in headset, not the earpiece.
        assertEquals("Headset", core.getOutputAudioDevice().getDriverName());
    }

    @Test
    public void switchCameraUsesTheFacingCameraElseTheStaticPicture() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // One back and one front shadow camera make hasFrontCamera true and give both facing names
        // a device.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        js.register();
        js.establishAnsweredCall();
        VCall call = SipManager.getManager().getCurrentCallSession().getCurrentCall();
        assertTrue(SipManager.getManager().hasFrontCamera());
        SipManager.getManager().switchCamera(call, true);
        assertEquals("FrontFacingCamera", SipManager.getLinphoneCore().getVideoDevice());
        // Waits for call-state event 18 after the first switch before switching back.
        JsSide.waitFor(() -> js.callStates().contains("18"));
        SipManager.getManager().switchCamera(call, false);
        assertEquals("BackFacingCamera", SipManager.getLinphoneCore().getVideoDevice());
    }

    @Test
    public void callTypeHelpersFollowTheirCodes() {
        // Each helper adds one for a free call to its base code: outgoing 0, answered incoming 2,
        // missed 4.
        assertEquals(1, SipManager.getCallType(true));
        assertEquals(0, SipManager.getCallType(false));
        assertEquals(3, SipManager.getIncomingCallType(true));
        assertEquals(2, SipManager.getIncomingCallType(false));
        assertEquals(5, SipManager.getMissedCallType(true));
        assertEquals(4, SipManager.getMissedCallType(false));
        assertTrue(SipManager.isFreeCall(3) && !SipManager.isFreeCall(2));
        assertTrue(SipManager.isMissedCall(10) && !SipManager.isMissedCall(6));
        assertTrue(SipManager.isVideoCall(8) && !SipManager.isVideoCall(5));
        // isAppCall accepts null and returns false.
        assertFalse(SipManager.getManager().isAppCall(null));
    }
}
