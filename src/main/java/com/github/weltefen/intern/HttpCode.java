/*
 * HTTP status codes compared against config-center responses when applying updates.
 */
package com.github.weltefen.intern;

public interface HttpCode {

  int SUCCESS = 200;

  int NOT_MODIFIED = 304;

  int NOT_FOUND = 404;

}
