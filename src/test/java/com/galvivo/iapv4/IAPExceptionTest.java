package com.galvivo.iapv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.galvivo.ResultAPI;

import org.junit.Test;

public class IAPExceptionTest {

    @Test
    public void carriesItsResult() {
        IAPException plain = new IAPException(-1, ResultAPI.Code.CommonLibraryMissing, "msg");
        assertEquals("msg", plain.getMessage());
        assertEquals(-1, plain.getIapResult().getErrorCode());

        Exception inner = new IllegalStateException("broken");
        IAPException wrapped = new IAPException(-2, ResultAPI.Code.CommonLibraryMissing, inner);
        assertEquals(inner.toString(), wrapped.getMessage());
        assertSame(inner, wrapped.getCause());
    }
}
