// Stand-in for the Talos SDK's HTTP method (not available here): only the member this project calls.
package com.zoho.zia.ziatalos.sdk;

public enum HttpMethod {
    POST
}
