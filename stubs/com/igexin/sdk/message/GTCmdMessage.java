// Stand-in for the Getui push SDK's command result (com.igexin.sdk.message.GTCmdMessage); the app
// receives it and reads nothing from it.
package com.igexin.sdk.message;

public class GTCmdMessage {
}
