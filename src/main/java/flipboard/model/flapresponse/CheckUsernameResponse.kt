package flipboard.model.flapresponse

/** Whether a username can be taken; [success] is false when it is taken or invalid. */
class CheckUsernameResponse : FlipboardBaseResponse()
