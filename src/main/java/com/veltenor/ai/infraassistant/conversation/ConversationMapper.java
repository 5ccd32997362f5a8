/*
 * MapStruct mapper between the persistence entities, the assistant's response parts and the
 * message DTOs; INSTANCE is the generated implementation. The list methods map element by element.
 * toContentEntity leaves id and message unset, and message is non-optional, so the caller must
 * attach each content to its message before persisting it.
 */
package com.veltenor.ai.infraassistant.conversation;

import com.veltenor.ai.InfraAssistant;
import com.veltenor.ai.infraassistant.message.Message;
import com.veltenor.ai.infraassistant.message.MessageContent;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

@Mapper
public interface ConversationMapper {
    ConversationMapper INSTANCE = Mappers.getMapper(ConversationMapper.class);

    Conversation toDto(ConversationEntity conversation);

    Message toDto(MessageEntity message);

    List<MessageContent> responseContentsToMessageContents(List<InfraAssistant.ResponseContent> contents);

    List<MessageContentEntity> toContentEntities(List<MessageContent> contents);

    @Mapping(target = "id", ignore = true)
    @Mapping(target = "message", ignore = true)
    MessageContentEntity toContentEntity(MessageContent content);
}
