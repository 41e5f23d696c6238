/*
 * Runs one AI request at a time off the JavaFX thread. send stores the request and restarts the
 * Service, so any running request is cancelled and a new task started. The task calls the endpoint
 * with the model, system message, temperature and tools stored on the service, reading them when
 * it runs. The AIAnswer arrives through the usual Service value and success events.
 */
package com.ixvara.mementofx.ai;

import com.ixvara.ai.AiChatMessage;
import com.ixvara.ai.AiJob;

import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class AiRequestService extends Service<IAiAssistantEndpoint.AIAnswer> {
    private String model;
    private final float temperature;
    private final IAiAssistantEndpoint endpoint;
    private AIRequest request;
    private String systemMessage;
    private String tools;

    /**
     * Bundles the user message, the prior chat history sent with it, and the job it belongs to.
     */
    public static class AIRequest {
        private final AiChatMessage request;
        private final List<AiChatMessage> history;
        private final AiJob job;

        public AIRequest(AiChatMessage request, List<AiChatMessage> history, AiJob job) {
            this.request = request;
            this.history = history;
            this.job = job;
        }

        public AiChatMessage getUserRequest(){
            return request;
        }
    }

    public AiRequestService(String model, float temperature, IAiAssistantEndpoint endpoint, String systemMessage){
        this.model = model;
        this.temperature = temperature;
        this.endpoint = endpoint;
        this.systemMessage = systemMessage;
    }


    public void setModel(String model) {
        this.model = model;
    }

    public AiRequestService setTools(String tools){
        this.tools = tools;
        return this;
    }

    public void send(AIRequest request){
        this.request = request;
        // Service.restart must be called on the JavaFX application thread; it cancels a running
        // task, resets the state and starts createTask again.
        restart();
    }

    public AIRequest getRequest(){
        return request;
    }

    @Override
    protected Task<IAiAssistantEndpoint.AIAnswer> createTask() {
        return new Task<IAiAssistantEndpoint.AIAnswer>(){
            @Override
            protected IAiAssistantEndpoint.AIAnswer call() throws Exception {
                // Fields are read here on the worker thread, so a setModel or send made after the
                // task started can change what this call sends.
                return endpoint.request(model, request.job, request.history, request.request, systemMessage, temperature, tools);
            }
        };
    }
}
