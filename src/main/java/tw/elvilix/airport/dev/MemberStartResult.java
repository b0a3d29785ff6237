/*
 * Maps a start response to an outcome. Status 202 yields OTP_SENT for any flow. AUTHENTICATED
 * needs the login flow, status 200 with authenticated true, a member object in state and pending
 * absent or null. Everything else is FAILED.
 */
package tw.elvilix.airport.dev;

import org.json.JSONObject;

final class MemberStartResult {
  enum Outcome {AUTHENTICATED, OTP_SENT, FAILED}

  static Outcome resolve(String flow, MemberHttpClient.Response response, JSONObject state) {
    if (response.status == 202) return Outcome.OTP_SENT;
    boolean authenticated =
        "login".equals(flow)
            && response.status == 200
            && Boolean.TRUE.equals(response.data.opt("authenticated"))
            && state.optJSONObject("member") != null
            && state.isNull("pending");
    return authenticated ? Outcome.AUTHENTICATED : Outcome.FAILED;
  }
}
