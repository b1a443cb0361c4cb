/*
 * Checks that the name is kept as given for saving, that ".zip" is replaced by ".nsp" regardless
 * of case, and that a name without ".zip" stays unchanged.
 */
package org.galsatia.yuzu_emu.bootstrap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootstrapDownloadItemTest {
    @Test
    public void zipIsSavedUnderItsNameAndRenamedToNspWhileOtherNamesStay() {
        BootstrapDownloadItem zip = new BootstrapDownloadItem("http://host/a", "Game One.ZIP", 10);
        assertEquals("Game One.ZIP", zip.getZipFileName());
        assertEquals("Game One.nsp", zip.getNspFileName());
        assertEquals("Game.nsp", new BootstrapDownloadItem("http://host/b", "Game.nsp", 10).getNspFileName());
    }
}
