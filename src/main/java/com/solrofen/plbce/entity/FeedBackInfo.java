package com.solrofen.plbce.entity;

/**
 * 意见反馈（反馈通过邮件发送）
 */
public class FeedBackInfo {
}
