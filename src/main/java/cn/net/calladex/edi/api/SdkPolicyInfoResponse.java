/*
 * Fixes ApiResult's payload type to SdkPolicyInfo, so a reply can be mapped onto one concrete
 * class.
 */
package cn.net.calladex.edi.api;

public class SdkPolicyInfoResponse extends ApiResult<SdkPolicyInfo> {
}
