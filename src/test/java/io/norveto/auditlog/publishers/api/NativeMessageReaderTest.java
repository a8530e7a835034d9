/*
 * Checks that NativeMessageReader reads exactly the requested index through a provider of message
 * logs. It cleans up the index and topic text, asks the provider for a topic only for CUSTOM and
 * DOCUMENT, and builds the download file name from the type, the topic or "default", and the
 * index.
 */
package io.norveto.auditlog.publishers.api;

import io.norveto.common.MessageType;
import io.norveto.common.api.Data;
import io.norveto.common.api.Metadata;
import io.norveto.common.api.SerializedMessage;
import io.norveto.sdk.tracking.client.MessageLog;
import io.norveto.sdk.tracking.handling.IllegalCommandException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class NativeMessageReaderTest {

    @Test
    void readsExactlyTheIndexAndKeepsATopicOnlyForCustomAndDocument() {
        // A CUSTOM log whose topic contains a space and a slash, so the file name has to clean
        // them up.
        MessageLog log = new MessageLog("public", MessageType.CUSTOM, "my topic/a");
        // The assigned index is read back so the test can ask for exactly this message.
        long index = log.append(SerializedMessage.builder().data(new Data<>(new byte[0], "A", 0, "application/json"))
                                        .metadata(Metadata.empty()).timestamp(1_000).build()).getIndex();
        List<String> topics = new ArrayList<>();
        // Records the topic each read asks for and always hands back the same log.
        NativeMessageReader.TrackingClientProvider provider = (type, topic) -> {
            topics.add(topic);
            return log;
        };

        // Spaces and a trailing L around the index are stripped and the topic is trimmed. The file
        // name uses the lower-case type and replaces the space and slash with dashes.
        assertThat(NativeMessageReader.read(new GetMessageAtIndex(" " + index + "L ", MessageType.CUSTOM, " my topic/a "), provider)
                           .fileName()).isEqualTo("native-message-custom-my-topic-a-" + index + ".json");
        // For ERROR the given topic is ignored: the provider receives null, and the file name says
        // default.
        assertThat(NativeMessageReader.read(new GetMessageAtIndex("" + index, MessageType.ERROR, "ignored"), provider)
                           .fileName()).isEqualTo("native-message-error-default-" + index + ".json");
        assertThat(topics).containsExactly("my topic/a", null);
        // The index just before the stored one is not found, so reading does not fall back to the
        // nearest message.
        assertThatThrownBy(() -> NativeMessageReader.read(new GetMessageAtIndex("" + (index - 1), MessageType.ERROR, null), provider))
                .isInstanceOf(IllegalCommandException.class).hasMessageStartingWith("Native message not found");
        // DOCUMENT needs a topic, and a blank one counts as missing.
        assertThatThrownBy(() -> NativeMessageReader.read(new GetMessageAtIndex("1", MessageType.DOCUMENT, " "), provider))
                .hasMessage("topic is required for messageType DOCUMENT");
        // An index that is not a number is rejected with the original text in the message.
        assertThatThrownBy(() -> NativeMessageReader.read(new GetMessageAtIndex("4x", MessageType.ERROR, null), provider))
                .hasMessage("Invalid messageIndex: 4x");
    }
}
