// Stand-in for the GeTui push SDK's notification message (no registry serves the SDK).
package com.igexin.sdk.message;

public class GTNotificationMessage {
}
