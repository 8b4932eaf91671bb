/*
 * Checks the static MatchMaking entry points after a launch, with every answer turned into text in
 * answers so whole sequences can be compared. One test keeps a request alive until it is deleted.
 * The other shadows the module factory to return null and expects each call to report a missing
 * library exactly once.
 */
package com.galvivo;

import static org.junit.Assert.assertEquals;

import com.galvivo.module.interfaces.HiveMatchMaking;

import example.ExampleHost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MatchMakingTest {

    private final List<String> answers = new ArrayList<>();

    private MatchMaking.MatchMakingDataListener data() {
        // Joins error code, match id, status, point and extra data with spaces, so empty fields
        // show up as double spaces.
        return (result, data) -> answers.add(result.getErrorCode() + " " + data.getMatchId() + " "
                + data.getRequestStatus() + " " + data.getRequestPoint() + " " + data.getRequestExtraData());
    }

    @Test
    public void aRequestIsKeptUntilItIsDeleted() {
        Host.launch(null);
        MatchMaking.requestMatchMaking("77", 1200, "lv10", data());
        MatchMaking.getRequestingStatus("77", data());
        MatchMaking.deleteRequesting("77", result -> answers.add(result.getCode().name()));
        MatchMaking.getRequestingStatus("77", data());

        // After deletion the status lookup answers -8 with default data: match id 0, point 0 and
        // empty text fields.
        assertEquals(List.of("0 77 requesting 1200 lv10", "0 77 requesting 1200 lv10", "Success", "-8 0  0 "), answers);
    }

    /** An app that ships without the matchmaking library. */
    @Implements(className = "com.galvivo.MatchMakingFactoryKt")
    public static class NoMatchMakingModule {
        /**
         * Robolectric replaces this top-level Kotlin factory function, so no matchmaking module is
         * created.
         */
        @Implementation
        protected static HiveMatchMaking createMatchMaking() {
            return null;
        }
    }

    @Test
    @Config(shadows = NoMatchMakingModule.class)
    public void withoutTheModuleEachCallAnswersLibraryMissingOnce() {
        Host.launch(null);
        MatchMaking.requestMatchMaking("77", 1200, "lv10", data());
        MatchMaking.getRequestingStatus("77", data());
        MatchMaking.deleteRequesting("77", result -> answers.add(result.getErrorCode() + " " + result.getCode()));

        // Each call answers -13, and delete names it CommonLibraryMissing.
        assertEquals(List.of("-13 0  0 ", "-13 0  0 ", "-13 CommonLibraryMissing"), answers);
    }
}
