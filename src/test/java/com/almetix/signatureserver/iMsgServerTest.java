package com.almetix.signatureserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class iMsgServerTest {

    @Test
    public void anyValueSurvivesTheBytesAndErrorsStaySeparate() {
        String[] values = {"QUJD+/==\nREVG", "a@;@b;c,d", "name=value&x%41", "签章服务器 ü", ""};
        iMsgServer out = new iMsgServer();
        for (int i = 0; i < values.length; i++) out.SetMsgByName("V" + i, values[i]);
        out.SetMsgByName("haveKey", "1");
        out.SetMsgByName("ERROR", "密钥不存在");

        iMsgServer in = new iMsgServer();
        in.MsgVariant(out.MsgVariant());
        for (int i = 0; i < values.length; i++) assertEquals(values[i], in.GetMsgByName("V" + i));
        assertNull(in.GetMsgByName("HAVEKEY"));
        assertEquals("密钥不存在", in.MsgError());
        assertEquals("密钥不存在", in.getError());

        in.MsgTextClear();
        assertNull(in.GetMsgByName("V0"));
        assertEquals("密钥不存在", in.MsgError());
        in.MsgErrorClear();
        assertEquals("", in.MsgError());
    }

    @Test(expected = IllegalArgumentException.class)
    public void lineWithoutValueIsMalformed() {
        new iMsgServer().MsgVariant("OPTION=SAVELOG\nKEYSN\n".getBytes(StandardCharsets.UTF_8));
    }

    @Test(expected = IllegalArgumentException.class)
    public void badEscapeIsMalformed() {
        new iMsgServer().MsgVariant("OPTION=%G1\n".getBytes(StandardCharsets.UTF_8));
    }
}
