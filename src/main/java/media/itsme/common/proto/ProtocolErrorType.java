package media.itsme.common.proto;

/**
 * Protocol Error Type
 * 
 */
public enum ProtocolErrorType {
    protocol,		//请求错误
    server,			//服务器反馈错误
    client		//本地错误
}
