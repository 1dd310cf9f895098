package seesaw.shadowpuppet.co.seesaw.messaging;

import java.io.Serializable;

public class JavascriptMessagePayload implements Serializable {
    // Marker class for objects that are sent back as responses to Javascript messages. Before
    // notifying the Javascript side, such a payload is converted to JSON with Gson.
}
