package com.zenrevan.plugin.corus.toolwindows;

import com.zenrevan.plugin.corus.TestIde;
import com.zenrevan.plugin.corus.configs.Messages;

import javax.swing.JComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Chat tab in Stream mode, as the config file's chat-type asks. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatStreamTest {
    static JComponent chat;

    @BeforeAll
    static void start() throws Exception {
        TestIde.home();
        TestIde.backend(3600);
        // With auto completion off, no completion requests run beside the chat.
        TestIde.writeConfig("{\"api-key\": \"test-key\", \"chat-type\": \"Stream\", \"auto-code-completion\": false}");
        TestIde.launch("Main.java", "class Main {}\n");
        chat = CorusWindow.getInstance().chatContent.getComponent();
    }

    @Test
    @Order(1)
    void streamedReplyArrivesWithKoreanIntact() throws Exception {
        ChatTest.send(chat, "자바 스트림 예제를 보여줘");
        // Appears only if the multi-byte text survives the stream intact.
        TestIde.waitFor("the streamed reply", () -> ChatTest.conversation(chat).contains("자바 스트림 예제를 보여줘\n이 대화의 1번째 질문입니다."));
    }

    @Test
    @Order(2)
    void chunkThatFailsShowsTheErrorCard() throws Exception {
        // the reply quotes the message, so one chunk holds "data: " and is cut apart where the stream is split
        ChatTest.send(chat, "data: 가 무엇인가요");
        // Runs after the first test in the same conversation, so the error card must be the last
        // thing shown.
        TestIde.waitFor("the error card", () -> ChatTest.conversation(chat).strip().endsWith(Messages.SYSTEM_ERROR_MESSAGE));
    }
}
