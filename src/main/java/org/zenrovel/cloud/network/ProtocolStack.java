package org.zenrovel.cloud.network;

import java.util.Stack;

/**
 * 协议栈，其中保存这协议侦测的参考，这是记录一次协议侦测的结果的工具
 * 
 *
 */
public class ProtocolStack extends Stack<Protocol> {

}
