/*
 * Stand-in for the AI model service (kd.ai.nova), written from the project's calls: the model
 * chosen by AiccModelParser. No model runs here; the options are only carried along.
 */
package kd.ai.nova.chat;

public class ModelOptions {
    private final String modelNumber;
    private final String sourceCode;

    public ModelOptions(String modelNumber, String sourceCode) {
        this.modelNumber = modelNumber;
        this.sourceCode = sourceCode;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getSourceCode() {
        return sourceCode;
    }
}
