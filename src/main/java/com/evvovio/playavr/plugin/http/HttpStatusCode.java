package com.evvovio.playavr.plugin.http;

/**
 * All values are plain ints, so Response.code() compares directly against them. PartialHttpStream
 * checks PartialContent this way. Several names are aliases with equal values:
 * MultipleChoices/Ambiguous, MovedPermanently/Moved, Redirect/Found, RedirectMethod/SeeOther and
 * RedirectKeepVerb/TemporaryRedirect. Because of this, two aliases cannot both be case labels in
 * one switch, since that is a duplicate label and fails to compile. The constants are not in
 * numeric order either. Processing, MultiStatus, AlreadyReported, IMUsed and EarlyHints follow the
 * 5xx group, so do not assume ordering when adding codes.
 */
@SuppressWarnings("unused")
public class HttpStatusCode {
    /// <summary>
    /// Equivalent to HTTP status 100. <see cref="Continue"/> indicates that the client can continue with its request.
    /// </summary>
    public static final int Continue = 100;

    /// <summary>
    /// Equivalent to HTTP status 101. <see cref="SwitchingProtocols"/> indicates that the protocol version or protocol is being changed.
    /// </summary>
    public static final int SwitchingProtocols = 101;

    /// <summary>
    /// Equivalent to HTTP status 200. <see cref="OK"/> indicates that the request succeeded and that the requested information
    /// is in the response. This is the most common status code to receive.
    /// </summary>
    public static final int OK = 200;

    /// <summary>
    /// Equivalent to HTTP status 201. <see cref="Created"/> indicates that the request resulted in a new resource created before
    /// the response was sent.
    /// </summary>
    public static final int Created = 201;

    /// <summary>
    /// Equivalent to HTTP status 202. <see cref="Accepted"/> indicates that the request has been accepted for further processing.
    /// </summary>
    public static final int Accepted = 202;

    /// <summary>
    /// Equivalent to HTTP status 203. <see cref="NonAuthoritativeInformation"/> indicates that the returned metainformation is from a
    /// cached copy instead of the origin server and therefore may be incorrect.
    /// </summary>
    public static final int NonAuthoritativeInformation = 203;

    /// <summary>
    /// Equivalent to HTTP status 204. <see cref="NoContent"/> indicates that the request has been successfully processed and that
    /// the response is intentionally blank.
    /// </summary>
    public static final int NoContent = 204;

    /// <summary>
    /// Equivalent to HTTP status 205. <see cref="ResetContent"/> indicates that the client should reset (not reload) the current
    /// resource.
    /// </summary>
    public static final int ResetContent = 205;

    /// <summary>
    /// Equivalent to HTTP status 206. <see cref="PartialContent"/> indicates that the response is a partial response as requested by a GET
    /// request that includes a byte range.
    /// </summary>
    public static final int PartialContent = 206;

    /// <summary>
    /// Equivalent to HTTP status 300. <see cref="Ambiguous"/> indicates that the requested information has multiple representations.
    /// The default action is to treat this status as a redirect and follow the contents of the Location header associated with this response.
    /// </summary>
    public static final int Ambiguous = 300;

    /// <summary>
    /// Equivalent to HTTP status 300. <see cref="MultipleChoices"/> indicates that the requested information has multiple representations.
    /// The default action is to treat this status as a redirect and follow the contents of the Location header associated with this response.
    /// </summary>
    public static final int MultipleChoices = Ambiguous;

    /// <summary>
    /// Equivalent to HTTP status 301. <see cref="Moved"/> indicates that the requested information has been moved to the URI specified
    /// in the Location header. The default action when this status is received is to follow the Location header associated with the response.
    /// </summary>
    public static final int Moved = 301;

    /// <summary>
    /// Equivalent to HTTP status 301. <see cref="MovedPermanently"/> indicates that the requested information has been moved to the URI specified
    /// in the Location header. The default action when this status is received is to follow the Location header associated with the response.
    /// </summary>
    public static final int MovedPermanently = Moved;

    /// <summary>
    /// Equivalent to HTTP status 302. <see cref="Found"/> indicates that the requested information is located at the URI specified in
    /// the Location header. The default action when this status is received is to follow the Location header associated with the response. When
    /// the original request method was POST, the redirected request will use the GET method.
    /// </summary>
    public static final int Found = 302;

    /// <summary>
    /// Equivalent to HTTP status 302. <see cref="Redirect"/> indicates that the requested information is located at the URI specified in
    /// the Location header. The default action when this status is received is to follow the Location header associated with the response. When
    /// the original request method was POST, the redirected request will use the GET method.
    /// </summary>
    public static final int Redirect = Found;

    /// <summary>
    /// Equivalent to HTTP status 303. <see cref="SeeOther"/> automatically redirects the client to the URI specified in the Location
    /// header as the result of a POST. The request to the resource specified by the Location header will be made with a GET.
    /// </summary>
    public static final int SeeOther = 303;

    /// <summary>
    /// Equivalent to HTTP status 303. <see cref="RedirectMethod"/> automatically redirects the client to the URI specified in the Location
    /// header as the result of a POST. The request to the resource specified by the Location header will be made with a GET.
    /// </summary>
    public static final int RedirectMethod = SeeOther;

    /// <summary>
    /// Equivalent to HTTP status 304. <see cref="NotModified"/> indicates that the client's cached copy is up to date. The contents of
    /// the resource are not transferred.
    /// </summary>
    public static final int NotModified = 304;

    /// <summary>
    /// Equivalent to HTTP status 305. <see cref="UseProxy"/> indicates that the request should use the proxy server at the URI specified
    /// in the Location header.
    /// </summary>
    public static final int UseProxy = 305;

    /// <summary>
    /// Equivalent to HTTP status 306. <see cref="Unused"/> is a proposed extension to the HTTP/1.1 specification that is not fully specified.
    /// </summary>
    public static final int Unused = 306;

    /// <summary>
    /// Equivalent to HTTP status 307. <see cref="TemporaryRedirect"/> indicates that the request information is located at the URI
    /// specified in the Location header. The default action when this status is received is to follow the Location header associated with the
    /// response. When the original request method was POST, the redirected request will also use the POST method.
    /// </summary>
    public static final int TemporaryRedirect = 307;

    /// <summary>
    /// Equivalent to HTTP status 307. <see cref="RedirectKeepVerb"/> indicates that the request information is located at the URI
    /// specified in the Location header. The default action when this status is received is to follow the Location header associated with the
    /// response. When the original request method was POST, the redirected request will also use the POST method.
    /// </summary>
    public static final int RedirectKeepVerb = TemporaryRedirect;

    /**
     * Equivalent to HTTP status 308. PermanentRedirect indicates that the requested information
     * has moved permanently to the URI in the Location header. It is the permanent form of
     * TemporaryRedirect: unlike 301, the redirected request keeps the original method and body, so
     * a POST stays a POST.
     */
    public static final int PermanentRedirect = 308;

    /// <summary>
    /// Equivalent to HTTP status 400. <see cref="BadRequest"/> indicates that the request could not be understood by the server.
    /// <see cref="BadRequest"/> is sent when no other error is applicable, or if the exact error is unknown or does not have its own error code.
    /// </summary>
    public static final int BadRequest = 400;

    /// <summary>
    /// Equivalent to HTTP status 401. <see cref="Unauthorized"/> indicates that the requested resource requires authentication.
    /// The WWW-Authenticate header contains the details of how to perform the authentication.
    /// </summary>
    public static final int Unauthorized = 401;

    /// <summary>
    /// Equivalent to HTTP status 402. <see cref="PaymentRequired"/> is reserved for future use.
    /// </summary>
    public static final int PaymentRequired = 402;

    /// <summary>
    /// Equivalent to HTTP status 403. <see cref="Forbidden"/> indicates that the server refuses to fulfill the request.
    /// </summary>
    public static final int Forbidden = 403;

    /// <summary>
    /// Equivalent to HTTP status 404. <see cref="NotFound"/> indicates that the requested resource does not exist on the server.
    /// </summary>
    public static final int NotFound = 404;

    /// <summary>
    /// Equivalent to HTTP status 405. <see cref="MethodNotAllowed"/> indicates that the request method (POST or GET) is not allowed
    /// on the requested resource.
    /// </summary>
    public static final int MethodNotAllowed = 405;

    /// <summary>
    /// Equivalent to HTTP status 406. <see cref="NotAcceptable"/> indicates that the client has indicated with Accept headers that it will
    /// not accept any of the available representations of the resource.
    /// </summary>
    public static final int NotAcceptable = 406;

    /// <summary>
    /// Equivalent to HTTP status 407. <see cref="ProxyAuthenticationRequired"/> indicates that the requested proxy requires authentication.
    /// The Proxy-authenticate header contains the details of how to perform the authentication.
    /// </summary>
    public static final int ProxyAuthenticationRequired = 407;

    /// <summary>
    /// Equivalent to HTTP status 408. <see cref="RequestTimeout"/> indicates that the client did not send a request within the time
    /// the server was expecting the request.
    /// </summary>
    public static final int RequestTimeout = 408;

    /// <summary>
    /// Equivalent to HTTP status 409. <see cref="Conflict"/> indicates that the request could not be carried out because of a conflict on the server.
    /// </summary>
    public static final int Conflict = 409;

    /// <summary>
    /// Equivalent to HTTP status 410. <see cref="Gone"/> indicates that the requested resource is no longer available.
    /// </summary>
    public static final int Gone = 410;

    /// <summary>
    /// Equivalent to HTTP status 411. <see cref="LengthRequired"/> indicates that the required Content-length header is missing.
    /// </summary>
    public static final int LengthRequired = 411;

    /// <summary>
    /// Equivalent to HTTP status 412. <see cref="PreconditionFailed"/> indicates that a condition set for this request failed, and the
    /// request cannot be carried out.Conditions are set with conditional request headers like If - Match, If - None - Match, or If - Unmodified - Since.
    /// </summary>
    public static final int PreconditionFailed = 412;

    /// <summary>
    /// Equivalent to HTTP status 413. <see cref="RequestEntityTooLarge"/> indicates that the request is too large for the server to process.
    /// </summary>
    public static final int RequestEntityTooLarge = 413;

    /// <summary>
    /// Equivalent to HTTP status 414. <see cref="RequestUriTooLong"/> indicates that the URI is too long.
    /// </summary>
    public static final int RequestUriTooLong = 414;

    /// <summary>
    /// Equivalent to HTTP status 415. <see cref="UnsupportedMediaType"/> indicates that the request is an unsupported type.
    /// </summary>
    public static final int UnsupportedMediaType = 415;

    /// <summary>
    /// Equivalent to HTTP status 416. <see cref="RequestedRangeNotSatisfiable"/> indicates that the range of data requested from the resource cannot be returned,
    /// either because the beginning of the range is before the beginning of the resource, or the end of the range is after the end of the resource.
    /// </summary>
    public static final int RequestedRangeNotSatisfiable = 416;

    /// <summary>
    /// Equivalent to HTTP status 417. <see cref="ExpectationFailed"/> indicates that an expectation given in an Expect header could not be met by the server.
    /// </summary>
    public static final int ExpectationFailed = 417;

    /// <summary>
    /// Equivalent to HTTP status 421. <see cref="MisdirectedRequest"/> indicates that the request is directed at a server that cannot return a response.
    /// </summary>
    public static final int MisdirectedRequest = 421;

    /// <summary>
    /// Equivalent to HTTP status 422. <see cref="UnprocessableEntity"/> indicates that the request was well-formed but was unable to be followed due to semantic errors.
    /// </summary>
    public static final int UnprocessableEntity = 422;

    /// <summary>
    /// Equivalent to HTTP status 423. <see cref="Locked"/> indicates that the resource that is being accessed is locked.
    /// </summary>
    public static final int Locked = 423;

    /// <summary>
    /// Equivalent to HTTP status 424. <see cref="FailedDependency"/> indicates that the request failed due to failure of a previous request.
    /// </summary>
    public static final int FailedDependency = 424;

    /// <summary>
    /// Equivalent to HTTP status 426. <see cref="UpgradeRequired"/> indicates that the client should switch to a different protocol such as
    /// TLS / 1.0.
    /// </summary>
    public static final int UpgradeRequired = 426;

    /// <summary>
    /// Equivalent to HTTP status 428. <see cref="PreconditionRequired"/> indicates that the server requires the request to be conditional.
    /// </summary>
    public static final int PreconditionRequired = 428;

    /// <summary>
    /// Equivalent to HTTP status 429. <see cref="TooManyRequests"/> indicates that the user has sent too many requests in a given amount
    /// of time (rate limiting).
    /// </summary>
    public static final int TooManyRequests = 429;

    /// <summary>
    /// Equivalent to HTTP status 431. <see cref="RequestHeaderFieldsTooLarge"/> indicates that the server is unwilling to process the
    /// request because its header fields are too large. The request may be resubmitted after reducing the size of the request header fields.
    /// </summary>
    public static final int RequestHeaderFieldsTooLarge = 431;

    /// <summary>
    /// Equivalent to HTTP status 451. <see cref="UnavailableForLegalReasons"/> indicates that the server cannot serve the resource because
    /// the resource is unavailable due to legal reasons.
    /// </summary>
    public static final int UnavailableForLegalReasons = 451;

    /// <summary>
    /// Equivalent to HTTP status 500. <see cref="InternalServerError"/> indicates that a generic error has occurred on the server.
    /// </summary>
    public static final int InternalServerError = 500;

    /// <summary>
    /// Equivalent to HTTP status 501. <see cref="NotImplemented"/> indicates that the server does not support the requested function.
    /// </summary>
    public static final int NotImplemented = 501;

    /// <summary>
    /// Equivalent to HTTP status 502. <see cref="BadGateway"/> indicates that an intermediate proxy server received a bad
    /// response from another proxy or the origin server.
    /// </summary>
    public static final int BadGateway = 502;

    /// <summary>
    /// Equivalent to HTTP status 503. <see cref="ServiceUnavailable"/> indicates that the server is temporarily unavailable,
    /// usually due to high load or maintenance.
    /// </summary>
    public static final int ServiceUnavailable = 503;

    /// <summary>
    /// Equivalent to HTTP status 504. <see cref="GatewayTimeout"/> indicates that an intermediate proxy server timed out while
    /// waiting for a response from another proxy or the origin server.
    /// </summary>
    public static final int GatewayTimeout = 504;

    /// <summary>
    /// Equivalent to HTTP status 505. <see cref="HttpVersionNotSupported"/> indicates that the requested HTTP version is not supported
    /// by the server.
    /// </summary>
    public static final int HttpVersionNotSupported = 505;

    /// <summary>
    /// Equivalent to HTTP status 506. <see cref="VariantAlsoNegotiates"/> indicates that a variant for the requested resource is
    /// itself a negotiable resource. This indicates a configuration error.
    /// </summary>
    public static final int VariantAlsoNegotiates = 506;

    /// <summary>
    /// Equivalent to HTTP status 507. <see cref="InsufficientStorage"/> indicates that the server is unable to store the representation
    /// needed to complete the request.
    /// </summary>
    public static final int InsufficientStorage = 507;

    /// <summary>
    /// Equivalent to HTTP status 508. <see cref="LoopDetected"/> indicates that the server terminated an operation because it encountered an
    /// infinite loop while processing a request with "Depth: infinity".
    /// </summary>
    public static final int LoopDetected = 508;

    /// <summary>
    /// Equivalent to HTTP status 510. <see cref="NotExtended"/> indicates that further extensions to the request are required for the server to fulfill it.
    /// </summary>
    public static final int NotExtended = 510;

    /// <summary>
    /// Equivalent to HTTP status 511. <see cref="NetworkAuthenticationRequired"/> indicates that the client needs to authenticate to gain
    /// network access.
    /// </summary>
    public static final int NetworkAuthenticationRequired = 511;

    /// <summary>
    /// Equivalent to HTTP status 102. <see cref="Processing"/> indicates that the server has received and is processing the request, but no response is available yet.
    /// </summary>
    public static final int Processing = 102;

    /// <summary>
    /// Equivalent to HTTP status 207. <see cref="MultiStatus"/> indicates multiple status codes for a single response.
    /// </summary>
    public static final int MultiStatus = 207;

    /// <summary>
    /// Equivalent to HTTP status 208. <see cref="AlreadyReported"/> indicates that the members of a binding have already been enumerated
    /// in a previous part of the response.
    /// </summary>
    public static final int AlreadyReported = 208;

    /// <summary>
    /// Equivalent to HTTP status 226. <see cref="IMUsed"/> indicates that the server fulfilled the request with one or more
    /// instance-manipulations applied to the current instance.
    /// </summary>
    @SuppressWarnings("unused")
    public static final int IMUsed = 226;

    /**
     * Equivalent to HTTP status 103. EarlyHints is an informational response sent before the final
     * response. It usually carries Link headers so the client can start loading resources while
     * the server prepares the real answer. It is declared last, out of numeric order, and has no
     * alias.
     */
    public static final int EarlyHints = 103;
}
