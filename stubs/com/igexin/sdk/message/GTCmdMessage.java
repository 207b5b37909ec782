// Stand-in for the GeTui push SDK's command result message (no registry serves the SDK).
package com.igexin.sdk.message;

public class GTCmdMessage {
}
