package serialerrors

/** Thrown when required fields are absent; [fields] names them. */
class RequiredFieldsException(val fields: List<String>, message: String?, cause: Throwable?) :
    IllegalArgumentException(message, cause)
