package flipboard.model.flapresponse

/** Whether an email address can be used for a new account. */
class CheckEmailResponse : FlipboardBaseResponse()
