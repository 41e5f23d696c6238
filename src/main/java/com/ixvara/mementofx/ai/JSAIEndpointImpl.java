/*
 * Adapts an IAiAssistantEndpoint to the script-facing IJsAIEndpoint. A script request becomes one
 * user message with optional image attachments, sent under the JS job with no history and no
 * tools. Temperature and model can be set by the script; without a model, one is picked from the
 * app's lite mode.
 */
package com.ixvara.mementofx.ai;

import com.ixvara.ai.AiAttachment;
import com.ixvara.ai.AiChatMessage;
import com.ixvara.ai.AiJob;
import com.ixvara.droidbase.script.js.IJsAIEndpoint;
import com.ixvara.mementofx.MementoApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.coobird.thumbnailator.Thumbnails;

public class JSAIEndpointImpl implements IJsAIEndpoint {
    /**
     * 0.7f widened to double is about 0.69999999; request narrows it back to float, giving 0.7f
     * again.
     */
    private double temperature = 0.7f;
    private String model;
    /**
     * Bounds both width and height; Thumbnailator keeps the aspect ratio, so a 1024×768 image
     * becomes 512×384.
     */
    private int imageSize = 512;
    private final IAiAssistantEndpoint endpoint;

    public JSAIEndpointImpl(IAiAssistantEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public String request(String system, String message, List<String> attachments) throws Exception {
        var userMessage = new AiChatMessage("user", message);

        // Images that fail to convert are dropped, so the message may go out with fewer
        // attachments than given; a null or empty list leaves the message without attachments.
        if (attachments != null && !attachments.isEmpty()){
            userMessage.setAttachments(attachments.stream()
                    .map(imageUri -> convertImageToAttachment(imageUri, imageSize))
                    .filter(Objects::nonNull)
                    .toList());
        }
        var answer = endpoint.request(getModel(), AiJob.JS, Collections.emptyList(), userMessage, system, (float) temperature, null);
        // A null answer from the endpoint gives null to the script rather than an exception.
        return answer!=null? answer.answer : null;
    }

    private String getModel(){
        if (model != null){
            return model;
        }
        return (MementoApp.app.isLite()? "chatgpt" : "chatgpt4" );
    }

    @Override
    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    @Override
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * The image at the URI scaled to fit imageSize pixels, as Base64 JPEG; null when it can't be
     * read.
     */
    public static AiAttachment convertImageToAttachment(String imageUri, int imageSize) {
        // A malformed or relative URI, an unreachable source or unreadable image data all land in
        // the catch and yield null.
        try (InputStream in = URI.create(imageUri).toURL().openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Thumbnails.of(in).size(imageSize, imageSize).outputFormat("jpg").toOutputStream(out);
            return new AiAttachment("image/jpeg", Base64.getEncoder().encodeToString(out.toByteArray()));
        } catch (Exception e) {
            return null;
        }
    }
}
