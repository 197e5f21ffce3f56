package ru.alritro.knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class UpdateRulesTest {
    private static final String SHA = "AB".repeat(32);
    private static final String VALID = "{\"apkUrl\":\"https://company.example/alritro-app-update.php?v=2\","
            + "\"versionCode\":2,\"versionName\":\"2.0\",\"sha256\":\"" + SHA + "\",\"size\":10}";

    @Test
    public void metadataParserAcceptsTheAllowedUrlAndRejectsEverythingElse() {
        RemoteUpdate update = UpdateMetadataParser.parse(VALID);
        assertEquals(SHA.toLowerCase(), update.getSha256());
        assertEquals(0, update.getUpdatedAt());
        String[] rejected = {
                VALID.replace("https://", "http://"),
                VALID.replace("company.example", "updates.example"),
                VALID.replace("company.example", "company.example:8443"),
                VALID.replace("https://", "https://user@"),
                VALID.replace("?v=2", "#v2"),
                VALID.replace("alritro-app-update.php", "other.php"),
                VALID.replace(SHA, SHA.substring(1)),
                VALID.replace("\"versionCode\":2", "\"versionCode\":0"),
                VALID.replace("\"2.0\"", "\"  \""),
                VALID.replace("\"2.0\"", "\"" + "9".repeat(65) + "\""),
                VALID.replace("\"size\":10", "\"size\":0"),
                VALID.replace(",\"size\":10", "")};
        for (String json : rejected) {
            IllegalArgumentException error =
                    assertThrows(json, IllegalArgumentException.class, () -> UpdateMetadataParser.parse(json));
            assertEquals("Invalid update metadata", error.getMessage());
        }
    }

    @Test
    public void packagePolicyChecksPackageThenSignerThenVersion() {
        String pkg = "ru.alritro.knowledge";
        assertEquals(UpdatePackagePolicy.Decision.WRONG_PACKAGE,
                UpdatePackagePolicy.evaluate(1, 2, pkg, "other.app", "aa", "bb"));
        assertEquals(UpdatePackagePolicy.Decision.WRONG_SIGNATURE,
                UpdatePackagePolicy.evaluate(1, 1, pkg, pkg, "aa", "bb"));
        assertEquals(UpdatePackagePolicy.Decision.WRONG_SIGNATURE,
                UpdatePackagePolicy.evaluate(1, 2, pkg, pkg, "", ""));
        assertEquals(UpdatePackagePolicy.Decision.NO_UPDATE,
                UpdatePackagePolicy.evaluate(2, 2, pkg, pkg, "aa", "AA"));
        assertEquals(UpdatePackagePolicy.Decision.READY,
                UpdatePackagePolicy.evaluate(1, 2, pkg, pkg, "aa", "AA"));
    }
}
