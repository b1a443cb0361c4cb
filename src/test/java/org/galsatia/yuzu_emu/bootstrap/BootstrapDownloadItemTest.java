package org.galsatia.yuzu_emu.bootstrap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootstrapDownloadItemTest {
    @Test
    public void zipIsSavedUnderItsNameAndRenamedToNsp() {
        BootstrapDownloadItem item = new BootstrapDownloadItem("http://host/a", "Game One.ZIP", 10);
        assertEquals("Game One.ZIP", item.getZipFileName());
        assertEquals("Game One.nsp", item.getNspFileName());
    }

    @Test
    public void nameWithoutZipStaysTheSame() {
        BootstrapDownloadItem item = new BootstrapDownloadItem("http://host/b", "Game.nsp", 10);
        assertEquals("Game.nsp", item.getZipFileName());
        assertEquals("Game.nsp", item.getNspFileName());
    }
}
