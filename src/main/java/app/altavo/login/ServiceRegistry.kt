package app.altavo.login

import flipboard.core.R

public object ServiceRegistry {

  /**
   * Keys must equal each configuration's id; the login fragment looks up its argument here, for
   * example "altavo".
   */
  public val services: Map<String, ServiceConfiguration> = mapOf(

    "altavo" to ServiceConfiguration(

      logoRes = R.drawable.logo_altavo,

      color = R.color.altavo_yellow,

      hint = "e.g. altavo.social",

      description = "If you do not have a Altavo account, click <a href=\"https://altavo.org/how-to-join\">here</a> to create one.",

      helpTag = "service_connect_altavo",

      id = "altavo",

      ),

    )
}
