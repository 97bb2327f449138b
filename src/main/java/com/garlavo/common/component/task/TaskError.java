package com.garlavo.common.component.task;

/**
 * Why a {@link Task} ended without a result.
 */
public enum TaskError {
    /** doInBackground threw a ConnectionException. */
    CONNECTION_ERROR,
    /** doInBackground threw a NotFoundException, or validate() refused the result. */
    DATA_NOT_FOUND,
    /** doInBackground threw a ParserException. */
    PARSER_ERROR,
    /** doInBackground threw any other exception. */
    UNKNOWN_ERROR
}
